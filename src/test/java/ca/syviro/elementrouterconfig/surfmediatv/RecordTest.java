/*
 * Tests recording a show that has not started yet, and the PVR screen, against the local service.
 * Each test uses its own account, so one test's recordings do not change the space or lists
 * another test sees. offerShow steps channel 1's guide window right until a show of the wanted
 * length is shown, then presses Enter, which leaves an alert; record schedules a show directly
 * through JSONLogin.SetNewRecording. Tests that record directly sign in once first, so JSONLogin
 * holds channels and guide data, then sign in again so the guide reads the new state.
 */
package ca.syviro.elementrouterconfig.surfmediatv;

import static ca.syviro.elementrouterconfig.surfmediatv.StandIn.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Recording a show that has not started, and the PVR screen. Each test has its own account. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    private static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Gives "" when no alert has been shown, so waitFor conditions can compare strings without
        // a null check.
        return d == null ? "" : ((TextView) shadowOf(d).getView()).getText().toString();
    }

    /** Moves channel 1's window to its first show after the live one that lasts 'seconds'. */
    private static Channel.ChannelEPG offerShow(MainChannelList main, long seconds) throws Exception {
        ListView list = (ListView) main.findViewById(R.id.mainlist);
        // Down highlights row 1, the channel that JSONLogin.GetChannel(1) returns.
        key(main, KeyEvent.KEYCODE_DPAD_DOWN);
        Channel chan = JSONLogin.GetChannel(1);
        List epg = JSONLogin.GetEPG(chan);
        Channel.ChannelEPG e;
        // Each Right moves EPGDisplayIndex forward by one show. The loop stops at the first show
        // whose end minus start equals the wanted number of seconds.
        do {
            key(main, KeyEvent.KEYCODE_DPAD_RIGHT);
            e = (Channel.ChannelEPG) epg.get(chan.EPGDisplayIndex);
        } while (e.endT - e.startT != seconds);
        // Enter acts on the list's own selection, so the test waits for it to reach row 1 first.
        waitFor(() -> list.getSelectedItemPosition() == 1);
        key(main, KeyEvent.KEYCODE_ENTER);
        return e;
    }

    /** Records channel 1's first show that matches, straight through the service. */
    private static void record(Predicate<Channel.ChannelEPG> which) {
        // Takes the first show of channel 1, in guide order, that passes the predicate.
        for (Object o : JSONLogin.GetEPG(JSONLogin.GetChannel(1))) {
            Channel.ChannelEPG e = (Channel.ChannelEPG) o;
            if (which.test(e)) {
                // Passes the channel id "1", the start and end seconds as strings, the show name
                // and "0"; the call must report success.
                assertTrue(JSONLogin.SetNewRecording("1", Long.toString(e.startT), Long.toString(e.endT), e.name, "0"));
                return;
            }
        }
        // Fails the test when no show matches, instead of silently recording nothing.
        fail();
    }

    @Test
    public void enterOnFutureShow_offersHoursLeft_yesSchedulesIt() throws Exception {
        MainChannelList main = guide("family", "family", false);
        Channel.ChannelEPG show = offerShow(main, 3600);
        // (?s) lets .* cross the line breaks before the question. The family account reports 10 or
        // 10.0 hours of free space.
        assertTrue(alert(), alert().matches("(?s).*did not start yet, would you like to record it \\? \n10(\\.0)? hours of recording space available"));
        // Presses the dialog's Yes button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> alert().equals("Done \n the show is scheduled for recording"));
        List<PVRecordings.PVRecording> saved = JSONLogin.GetRecordings(false).recordings;
        assertEquals(1, saved.size());
        // The only saved recording starts at the offered show's start time.
        assertEquals(show.startT, saved.get(0).starttime);
    }

    @Test
    public void noSpaceLeftOrRefusedByService_isTold() throws Exception {
        // The first sign-in only loads guide data, so that record can find channel 1's shows.
        guide("viewer", "viewer", false);
        // A 5400-second (1.5-hour) show is recorded, after which the one-hour offer reports ".5
        // hour" of space, written without a leading zero.
        record(e -> e.endT - e.startT == 5400);
        MainChannelList main = guide("viewer", "viewer", false);
        offerShow(main, 3600);
        assertTrue(alert(), alert().endsWith("\n.5 hour of recording space available"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The service's refusal of the one-hour show is shown as "Failed to schedule the
        // recording".
        waitFor(() -> alert().equals("Failed to schedule the recording"));

        // A further half-hour recording is made and UpdateRecordings refreshes the list, so Enter
        // on the same show now reports that no space is left.
        record(e -> e.endT - e.startT == 1800);
        JSONLogin.UpdateRecordings();
        key(main, KeyEvent.KEYCODE_ENTER);
        assertTrue(alert(), alert().endsWith("did not start yet, but there is no more space left to record more shows"));
    }

    @Test
    public void pvr_listsRecordings_playsFinishedOne_deletes() throws Exception {
        guide("home", "home", false);
        // Seconds since the epoch, the same unit as startT and endT.
        long now = System.currentTimeMillis() / 1000;
        // One recording has already finished and one is still in the future.
        record(e -> e.endT < now);
        record(e -> e.startT > now);
        MainChannelList main = guide("home", "home", false);
        // Enter on row 0, the PVR row, starts the PVR screen.
        key(main, KeyEvent.KEYCODE_ENTER);
        Intent pvr = started();
        assertEquals(PVRActivity.class.getName(), pvr.getComponent().getClassName());

        PVRActivity screen = Robolectric.buildActivity(PVRActivity.class, pvr).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.pvrlist);
        // The PVR list fills in later, so the test waits for both rows.
        waitFor(() -> list.getAdapter().getCount() == 2);
        List<PVRecordings.PVRecording> all = JSONLogin.recordings.recordings;
        assertEquals(all.get(0).GetTimeString(), list.getAdapter().getItem(0));
        // A recording that has not happened yet is labelled "- not recorded yet".
        assertEquals(all.get(1).GetTimeString() + " - not recorded yet", list.getAdapter().getItem(1));

        // Clicking the finished recording opens NativePlayer on rec/1/<start>.mp4.
        list.performItemClick(null, 0, 0);
        Intent play = started();
        assertEquals(NativePlayer.class.getName(), play.getComponent().getClassName());
        assertEquals("http://localhost/s1/rec/1/" + all.get(0).startT + ".mp4", play.getDataString());

        // A long click on row 1 asks for confirmation. After Yes, the row leaves the list and the
        // service keeps one recording.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, JSONLogin.GetRecordingConfigs().size());
    }
}
