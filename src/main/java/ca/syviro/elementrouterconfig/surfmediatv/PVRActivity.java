/*
 * Lists the account's recordings, keeping them in shown in the same order as the adapter's rows so
 * a clicked position maps to its recording. Each load or delete runs in a RecordingsTask off the
 * UI thread, one on every resume and one after a confirmed delete, and its result replaces both
 * shown and the rows.
 */
package ca.syviro.elementrouterconfig.surfmediatv;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The account's recordings. A finished one plays on a click; a long click offers to delete it.
 */
public class PVRActivity extends ActionBarActivity {

    private ArrayAdapter<String> adapter;
    private List<PVRecordings.PVRecording> shown = new ArrayList<PVRecordings.PVRecording>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pvr);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.pvrlist);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PVRecordings.PVRecording r = shown.get(position);
                // Recordings that are not available are only listed, with the not-recorded mark; a
                // click on them does nothing.
                if (r.isAvailable) {
                    startActivity(new Intent(getApplicationContext(), NativePlayer.class).setData(Uri.parse(r.URL)));
                }
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final PVRecordings.PVRecording r = shown.get(position);
                // No has no listener and just dismisses the dialog, while Yes runs the delete in
                // the background.
                new AlertDialog.Builder(PVRActivity.this).setTitle(R.string.delete_recording).setMessage(r.GetTimeString())
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                new RecordingsTask(r).execute((Void) null);
                            }
                        }).setNegativeButton(R.string.no, null).show();
                // True consumes the long click, so the item's normal click does not fire as well.
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on each return to the screen; GetRecordings(true) refreshes from the service
        // only when NeedUpdate says it is due, otherwise it returns the data already held.
        new RecordingsTask(null).execute((Void) null);
    }

    /** Deletes the given recording, or else reloads the list when it is due; then shows it. */
    class RecordingsTask extends AsyncTask<Void, Void, PVRecordings> {

        private final PVRecordings.PVRecording delete;

        RecordingsTask(PVRecordings.PVRecording delete) {
            this.delete = delete;
        }

        @Override
        protected PVRecordings doInBackground(Void... params) {
            // Null means a plain load; otherwise the recording is deleted and then removed from
            // the shared JSONLogin.recordings, so the list updates without a reload.
            if (delete == null)
                return JSONLogin.GetRecordings(true);
            delete.delete();
            JSONLogin.recordings.RemoveRecording(delete.entryid);
            return JSONLogin.recordings;
        }

        @Override
        protected void onPostExecute(PVRecordings p) {
            adapter.clear();
            // A copy, so later changes to the shared recordings list cannot change shown under the
            // adapter's rows; no recordings gives an empty list.
            shown = p == null || p.recordings == null ? new ArrayList<PVRecordings.PVRecording>()
                    : new ArrayList<PVRecordings.PVRecording>(p.recordings);
            for (PVRecordings.PVRecording r : shown) {
                adapter.add(r.isAvailable ? r.GetTimeString() : r.GetTimeString() + " - " + getString(R.string.not_recorded));
            }
        }
    }
}
