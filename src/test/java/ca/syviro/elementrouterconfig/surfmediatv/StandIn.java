package ca.syviro.elementrouterconfig.surfmediatv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Test helpers: the stand-in service (stubs/server), waiting, signing in and reading the guide. */
public final class StandIn {

    private static Process server;

    /** Starts the stand-in service unless it is already listening on localhost:443. */
    public static synchronized void start() throws Exception {
        if (listening())
            return;
        File script = new File(System.getProperty("user.dir"), "stubs/server/server.py");
        server = new ProcessBuilder("python3", script.getPath()).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 100 && !listening(); i++)
            Thread.sleep(100);
    }

    private static boolean listening() {
        try (Socket s = new Socket("localhost", 443)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Runs the main looper, and its clock by a second a turn, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call())
                return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** How many runs of r wait on the main looper's queue. */
    public static int queued(Runnable r) {
        int n = 0;
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next"))
            n += m.getCallback() == r ? 1 : 0;
        return n;
    }

    /** Signs in on the launcher screen as a user does; started() then gives the guide's intent. */
    public static ConfigureActivity signIn(String user, String pass, boolean simulator) throws Exception {
        start();
        // A TV remote, not a touch screen.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        ActivityController<ConfigureActivity> c = Robolectric.buildActivity(ConfigureActivity.class).setup();
        ConfigureActivity a = c.get();
        ((EditText) a.findViewById(R.id.server)).setText("https://localhost");
        ((EditText) a.findViewById(R.id.user)).setText(user);
        ((EditText) a.findViewById(R.id.password)).setText(pass);
        ((CheckBox) a.findViewById(R.id.simulator)).setChecked(simulator);
        a.findViewById(R.id.sign_in).performClick();
        waitFor(() -> a.isFinishing() || ((TextView) a.findViewById(R.id.error)).length() > 0);
        return a;
    }

    /** Signs in and opens the guide. */
    public static MainChannelList guide(String user, String pass, boolean simulator) throws Exception {
        signIn(user, pass, simulator);
        return Robolectric.buildActivity(MainChannelList.class, started()).setup().get();
    }

    /** A key let go on the remote. */
    public static boolean key(Activity a, int keyCode) {
        return a.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** The streams the app's players were given, in order. */
    public static final List<DataSource> played = new ArrayList<DataSource>();

    /** Every stream plays for the given time, but for the broken ones, which fail. */
    public static void media(int durationMs, String... broken) {
        played.clear();
        List<String> bad = Arrays.asList(broken);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return bad.stream().anyMatch(u -> DataSource.toDataSource(u).equals(ds)) ? null : new ShadowMediaPlayer.MediaInfo(durationMs, 0);
        });
    }

    public static boolean playedLast(String url) {
        return !played.isEmpty() && played.get(played.size() - 1).equals(DataSource.toDataSource(url));
    }

    /** The next activity the app started. */
    public static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** One guide row as a line: number, then each visible text and button. */
    public static String row(ListView list, int position) {
        View v = list.getAdapter().getView(position, null, list);
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString().trim();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), sb);
        } else if (v instanceof Button) {
            sb.append(" [").append(((Button) v).getText().toString().replace('\n', ' ')).append(((Button) v).isEnabled() ? "" : " (off)").append("]");
        } else if (v instanceof TextView && ((TextView) v).length() > 0) {
            sb.append(" ").append(((TextView) v).getText().toString().replace('\n', ' '));
        }
    }
}
