/*
 * Drives the sign-in screen and the channel guide through Robolectric the way a remote-control
 * user would. The StandIn helpers sign in against the local service, press keys, run the main
 * looper and turn guide rows into text. Most tests call guide(), which signs in and then builds
 * MainChannelList from the intent the sign-in screen started; the tests then check list rows, the
 * selectedid field, dialogs and popup menus. Timed behaviour, such as the typed-number jump and
 * the daily refresh, is reached by letting real time pass and then having waitFor advance the
 * looper clock. Where the preview player matters, media() is called before the guide opens, so
 * each stream's outcome is already set.
 */
package ca.syviro.elementrouterconfig.surfmediatv;

import static ca.syviro.elementrouterconfig.surfmediatv.StandIn.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Sign-in, the guide, its keys, the preview and the settings, run as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    @Test
    public void signIn_opensGuideWithChannelsInNumberOrder() throws Exception {
        // Signs in as the demo account with the simulator box cleared, then returns the built
        // guide activity.
        MainChannelList main = guide("demo", "demo", false);
        ListView list = (ListView) main.findViewById(R.id.mainlist);
        // Seven rows: the PVR entry at position 0 and six channels after it.
        assertEquals(7, list.getAdapter().getCount());
        // row() joins every visible text of a row, with buttons shown in brackets and "(off)"
        // added for disabled ones.
        assertEquals("0 PVR ...", row(list, 0));
        String[] numbers = {"2", "4", "7", "9", "12", "15"};
        // Positions 1 to 6 hold channel numbers 2, 4, 7, 9, 12 and 15, so numbers[i - 1] lines
        // each row up with its number; the message argument prints the whole row if the check
        // fails.
        for (int i = 1; i <= 6; i++)
            assertTrue(row(list, i), row(list, i).startsWith(numbers[i - 1] + " [<<"));
        // In channel 2's row both arrow buttons are enabled and the Live button carries the show
        // text. The row ends with a time range that starts with an HH:MM time.
        assertTrue(row(list, 1), row(list, 1).matches("2 \\[<<\\] \\[Live .*\\] \\[>>\\] \\d\\d:\\d\\d-.*"));
        // Channel 15's row has both arrows disabled and a bare Live label, so there are no shows
        // to step through.
        assertEquals("15 [<< (off)] [Live] [>> (off)]", row(list, 6));
        // A null convertView makes the adapter build a fresh row, so the logo's visibility is read
        // from a new view.
        View first = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, first.findViewById(R.id.img).getVisibility());
        // The first channel's logo has been written to the app's files directory as a non-empty
        // file.
        assertTrue(new File(main.getFilesDir(), "logo1.png").length() > 0);
        // The title holds the app name, its version and the screen name, then spaces, a
        // three-letter word, two digits and a 12-hour clock time with AM or PM.
        assertTrue(main.getSupportActionBar().getTitle().toString()
                .matches("Channel Guide TV \\(v1.0\\): List of Channels +\\w{3} \\d\\d \\d\\d:\\d\\d [AP]M"));
    }

    @Test
    public void wrongPassword_showsServiceErrorAndStays() throws Exception {
        // signIn returns once the screen is either finishing or showing error text; with a wrong
        // password it takes the error path.
        ConfigureActivity a = signIn("demo", "wrong", false);
        assertEquals("Invalid user name or password", ((TextView) a.findViewById(R.id.error)).getText().toString());
        assertFalse(a.isFinishing());
        // started() gives null when no activity was started, which shows the guide never opened.
        assertNull(started());
    }

    @Test
    public void keys_moveWrapShiftAndEnterActsOnSelectedRow() throws Exception {
        MainChannelList main = guide("demo", "demo", false);
        ListView list = (ListView) main.findViewById(R.id.mainlist);
        // Up from the first row wraps to the last row, 6, and the Down that follows wraps back to
        // row 0.
        key(main, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(6, main.selectedid);
        key(main, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(0, main.selectedid);
        key(main, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(1, main.selectedid);
        // The selected row's channel number is drawn in the colour 0xff0000ff, which sets it apart
        // from the other rows.
        assertEquals(0xff0000ff, ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.channel)).getCurrentTextColor());
        // Right moves channel 1's window to a later show, so the Live button leaves the row; Left
        // brings it back.
        key(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertFalse(row(list, 1), row(list, 1).contains("[Live"));
        key(main, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(row(list, 1).contains("[Live"));
        // Enter acts on the ListView's own selected item, so the test waits until that item
        // catches up with selectedid before pressing it.
        waitFor(() -> list.getSelectedItemPosition() == 1);
        key(main, KeyEvent.KEYCODE_ENTER);
        // main.dialog is the progress dialog the guide shows while it opens a live channel; its
        // message is the channel name followed by ":live...".
        assertEquals("City TV:live...", shadowOf(main.dialog).getMessage().toString());
        // A tap on a channel's number selects its row, though the channel's name has a comma.
        list.getAdapter().getView(3, null, list).findViewById(R.id.channel).performClick();
        assertEquals(3, main.selectedid);
    }

    @Test
    public void digits_showNumberThenJumpToChannel() throws Exception {
        MainChannelList main = guide("demo", "demo", false);
        // Digits are collected on the selectchannel button, so pressing 1 and then 2 shows "12".
        key(main, KeyEvent.KEYCODE_1);
        key(main, KeyEvent.KEYCODE_2);
        Button typed = (Button) main.findViewById(R.id.selectchannel);
        assertEquals("12", typed.getText().toString());
        assertEquals(View.VISIBLE, typed.getVisibility());
        // The jump is not made at once. The test lets 1.1 s of real time pass, then waitFor runs
        // the looper until the jump has happened.
        Thread.sleep(1100);
        // Channel 12 is the fifth channel by number, so it sits at list position 5.
        waitFor(() -> main.selectedid == 5);
        assertEquals(View.INVISIBLE, typed.getVisibility());
        // Typing 0 reaches the PVR row, whose number is 0, at position 0.
        key(main, KeyEvent.KEYCODE_0);
        Thread.sleep(1100);
        waitFor(() -> main.selectedid == 0);
        // A number too long for any channel is dropped.
        for (int i = 0; i < 10; i++)
            key(main, KeyEvent.KEYCODE_9);
        Thread.sleep(1100);
        waitFor(() -> typed.getVisibility() == View.INVISIBLE);
        // Ten nines match no channel, so the selection stays on row 0 once the typed number is
        // hidden.
        assertEquals(0, main.selectedid);
    }

    @Test
    public void pausedGuide_waitsForResumeToTellRecordingResult() throws Exception {
        // This test signs in only, and builds the guide itself through a controller, so that it
        // can drive pause and resume.
        signIn("demo", "demo", false);
        ActivityController<MainChannelList> guide = Robolectric.buildActivity(MainChannelList.class, started()).setup();
        // The sequence ends with the guide paused.
        guide.pause().resume().pause();
        // A recording result of 3 arrives while the guide is paused; three seconds of looper time
        // leave it untouched.
        JSONLogin.RecordingStatus = 3;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(3, JSONLogin.RecordingStatus);
        guide.resume();
        // Once the guide resumes, it takes the result and resets the field to 0.
        assertEquals(0, JSONLogin.RecordingStatus);
        // queued counts main-queue messages whose callback is mStatusChecker. Exactly one shows
        // that two resumes still leave a single poll waiting.
        assertEquals(1, queued(guide.get().mStatusChecker));
    }

    @Test
    public void preview_playsHighlightedChannel_retryPreparesAgain() throws Exception {
        // Every stream plays for an hour except ch2's, for which the provider returns null so that
        // preparing it fails.
        media(3600000, "http://localhost/s1/live/ch2/ch2.m3u8");
        MainChannelList main = guide("demo", "demo", false);
        // Down highlights row 1, whose stream is ch1, and the preview starts playing it.
        key(main, KeyEvent.KEYCODE_DPAD_DOWN);
        // A condition that is always true makes waitFor run the looper for one 100 ms turn, so any
        // posted preview work runs.
        waitFor(() -> true);
        assertEquals(View.VISIBLE, main.findViewById(R.id.preview).getVisibility());
        assertTrue(playedLast("http://localhost/s1/live/ch1/ch1.m3u8"));
        assertEquals(View.GONE, main.findViewById(R.id.retry_button).getVisibility());

        // The next row plays ch2, which fails, and the retry button becomes visible.
        key(main, KeyEvent.KEYCODE_DPAD_DOWN);
        View retry = main.findViewById(R.id.retry_button);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        // Calling media again with no broken streams clears the played list and lets ch2 prepare,
        // so the retry plays it and the button hides again.
        media(3600000);
        retry.performClick();
        assertTrue(playedLast("http://localhost/s1/live/ch2/ch2.m3u8"));
        assertEquals(View.GONE, retry.getVisibility());

        // The log button opens a popup whose second item is Verbose.
        main.findViewById(R.id.verbose_log_controls).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Verbose", popup.getMenu().getItem(1).getTitle().toString());
    }

    /** MediaPlayer's tracks, which Robolectric leaves out: video, audio and text (track i is of type i + 1), but ch2 has no text. */
    @Implements(MediaPlayer.class)
    public static class ShadowTrackMediaPlayer extends ShadowMediaPlayer {
        /**
         * Indexed by track type (slot 0 unused): video track 0 and audio track 1 start selected,
         * and text is off at -1.
         */
        private final int[] selected = {-1, 0, 1, -1};

        @Implementation
        protected MediaPlayer.TrackInfo[] getTrackInfo() {
            // Only the ch2 stream lacks the text track, so it gets two tracks instead of three.
            boolean text = !getDataSource().equals(DataSource.toDataSource("http://localhost/s1/live/ch2/ch2.m3u8"));
            MediaPlayer.TrackInfo[] tracks = new MediaPlayer.TrackInfo[text ? 3 : 2];
            for (int i = 0; i < tracks.length; i++) {
                MediaFormat format = new MediaFormat();
                format.setString(MediaFormat.KEY_LANGUAGE, "eng");
                // TrackInfo has no public constructor, so reflection builds each track with type i
                // + 1 and an "eng" language format.
                tracks[i] = ReflectionHelpers.callConstructor(MediaPlayer.TrackInfo.class,
                        ClassParameter.from(int.class, i + 1), ClassParameter.from(MediaFormat.class, format));
            }
            return tracks;
        }

        @Implementation
        protected int getSelectedTrack(int trackType) {
            // For the track types used here (1 to 3), this returns the index that selectTrack
            // stored, or -1 for none.
            return selected[trackType];
        }

        @Implementation
        protected void selectTrack(int index) {
            // Track index i has type i + 1, so the index is stored in the slot for its type; for
            // example, selectTrack(2) picks the text track and sets selected[3] to 2.
            selected[index + 1] = index;
        }

        @Implementation
        protected void deselectTrack(int index) {
            selected[index + 1] = -1;
        }
    }

    @Test
    @Config(shadows = ShadowTrackMediaPlayer.class)
    public void preview_showsTrackButtonsOncePrepared_andMenusSelectTracks() throws Exception {
        // Every stream prepares and plays for an hour.
        media(3600000);
        MainChannelList main = guide("demo", "demo", false);
        key(main, KeyEvent.KEYCODE_DPAD_DOWN);
        waitFor(() -> true);
        // Once the three-track stream is prepared, the video, audio and text buttons are all
        // visible.
        for (int id : new int[] {R.id.video_controls, R.id.audio_controls, R.id.text_controls})
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());

        main.findViewById(R.id.audio_controls).performClick();
        Menu audio = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // The audio menu lists a background-audio item, an "[off]" item, then one item per audio
        // track. The "eng" track at item 2 is checked because type 2 reports index 1 as selected.
        assertEquals(3, audio.size());
        assertEquals("Background audio", audio.getItem(0).getTitle().toString());
        assertEquals("[off]", audio.getItem(1).getTitle().toString());
        assertTrue(audio.getItem(2).getTitle().toString(), audio.getItem(2).getTitle().toString().startsWith("eng"));
        assertTrue(audio.getItem(2).isChecked());

        main.findViewById(R.id.text_controls).performClick();
        PopupMenu text = ShadowPopupMenu.getLatestPopupMenu();
        // With no text track selected (selected[3] is -1), the first item of the text menu is
        // checked.
        assertTrue(text.getMenu().getItem(0).isChecked());
        // Choosing item 1 through the menu's listener selects the text track; the menu, opened
        // again, shows item 1 checked.
        assertTrue(shadowOf(text).getOnMenuItemClickListener().onMenuItemClick(text.getMenu().getItem(1)));
        main.findViewById(R.id.text_controls).performClick();
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(1).isChecked());

        // Moving to ch2, which has no text track, keeps the audio button visible and hides the
        // text button.
        key(main, KeyEvent.KEYCODE_DPAD_DOWN);
        waitFor(() -> true);
        assertEquals(View.VISIBLE, main.findViewById(R.id.audio_controls).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.text_controls).getVisibility());
    }

    @Test
    public void settingsItem_opensSignInWithUser_andSigningInAgainReloads() throws Exception {
        MainChannelList main = guide("demo", "demo", false);
        // A PopupMenu supplies a real Menu for the guide's options menu to be inflated into.
        Menu menu = new PopupMenu(main, main.findViewById(R.id.root)).getMenu();
        assertTrue(main.onCreateOptionsMenu(menu));
        assertTrue(main.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
        // The settings item starts the sign-in screen.
        Intent settings = started();
        assertEquals(ConfigureActivity.class.getName(), settings.getComponent().getClassName());
        ConfigureActivity a = Robolectric.buildActivity(ConfigureActivity.class, settings).setup().get();
        // That screen opens with the user and server from the current sign-in already filled in.
        assertEquals("demo", ((TextView) a.findViewById(R.id.user)).getText().toString());
        assertEquals("https://localhost", ((TextView) a.findViewById(R.id.server)).getText().toString());
        // Signing in again finishes the screen and starts the guide with the user under USER_ID.
        // FLAG_ACTIVITY_CLEAR_TOP brings back the running guide instead of stacking a new one on
        // it.
        a.findViewById(R.id.sign_in).performClick();
        waitFor(a::isFinishing);
        Intent again = started();
        assertEquals(MainChannelList.class.getName(), again.getComponent().getClassName());
        assertEquals("demo", again.getStringExtra(MainChannelList.USER_ID));
        assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void dailyRefresh_reloadsGuideData() throws Exception {
        MainChannelList main = guide("demo", "demo", false);
        // The old adapter is kept, so that a reload can be detected when main.sampleAdapter is
        // replaced.
        MainChannelList.ChannelListAdapter before = main.sampleAdapter;
        // lastReSignin is set an hour ahead and lastEPGUpdate to 1, which puts the last guide
        // update far in the past; the test then waits for a new adapter.
        main.lastReSignin = System.currentTimeMillis() + 3600000;
        main.lastEPGUpdate = 1;
        waitFor(() -> main.sampleAdapter != before);
        assertEquals(7, main.sampleAdapter.getCount());
        // The reload leaves a cache file for server 1 in the files directory.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "servercache1.xml").exists());
    }

    @Test
    public void simulator_showsBuiltInGuideData() throws Exception {
        MainChannelList main = guide("demo", "demo", true);
        ListView list = (ListView) main.findViewById(R.id.mainlist);
        // With the simulator box checked, rows show built-in guide text such as "C 1EPG".
        assertTrue(row(list, 1), row(list, 1).contains("C 1EPG"));
    }
}
