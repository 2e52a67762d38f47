/*
 * Fills the sign-in form from the activity's saved preferences, or from credentials passed in the
 * intent, and on a click hands the values to a background SignInTask. That task calls
 * JSONLogin.SignIn, which loads the whole account before it returns. Only a successful result
 * saves the form to the same preferences read at start and replaces this screen with
 * MainChannelList, so a failed attempt leaves the stored values as they were.
 */
package ca.syviro.elementrouterconfig.surfmediatv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The launcher and settings screen: server address, user, password and the simulator setting.
 * Signing in runs off the UI thread; on success the settings are kept and the guide opens, else
 * the service's error shows here.
 */
public class ConfigureActivity extends ActionBarActivity {

    private EditText server, user, password;
    private CheckBox simulator;
    private Button signIn;
    private TextView error;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configure);
        server = (EditText) findViewById(R.id.server);
        user = (EditText) findViewById(R.id.user);
        password = (EditText) findViewById(R.id.password);
        simulator = (CheckBox) findViewById(R.id.simulator);
        signIn = (Button) findViewById(R.id.sign_in);
        error = (TextView) findViewById(R.id.error);

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        Intent intent = getIntent();
        String defaultServer = Channel.HTTPPath.replace("http://", "https://").replace("/IPTVWebServices", "");
        server.setText(settings.getString("server", defaultServer));
        // Credentials in the intent win over saved ones, so a screen that opens this one with
        // USER_ID and PASS_ID shows those instead.
        user.setText(intent.hasExtra(MainChannelList.USER_ID) ? intent.getStringExtra(MainChannelList.USER_ID) : settings.getString("user", ""));
        password.setText(intent.hasExtra(MainChannelList.PASS_ID) ? intent.getStringExtra(MainChannelList.PASS_ID) : settings.getString("pass", ""));
        simulator.setChecked(settings.getBoolean("simulator", false));

        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays disabled until onPostExecute, so repeated clicks cannot start a second
                // sign-in while one runs; the previous error is cleared first.
                signIn.setEnabled(false);
                error.setText("");
                // Server and user are trimmed but the password is passed as typed, so any spaces
                // in it count.
                new SignInTask(server.getText().toString().trim(), user.getText().toString().trim(),
                        password.getText().toString(), simulator.isChecked()).execute((Void) null);
            }
        });
    }

    public class SignInTask extends AsyncTask<Void, Void, Boolean> {

        private final String address, name, pass;
        private final boolean sim;

        SignInTask(String address, String name, String pass, boolean sim) {
            this.address = address;
            this.name = name;
            this.pass = pass;
            this.sim = sim;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return JSONLogin.SignIn(getApplicationContext(), address, name, pass, sim);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            signIn.setEnabled(true);
            if (!success) {
                error.setText(JSONLogin.GetError());
                return;
            }
            getPreferences(MODE_PRIVATE).edit().putString("server", address).putString("user", name)
                    .putString("pass", pass).putBoolean("simulator", sim).apply();
            // finish() below drops this form from the back stack, and CLEAR_TOP clears any
            // activities sitting above an existing MainChannelList in the task.
            Intent intent = new Intent(getApplicationContext(), MainChannelList.class)
                    .putExtra(MainChannelList.USER_ID, name).putExtra(MainChannelList.PASS_ID, pass)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }
}
