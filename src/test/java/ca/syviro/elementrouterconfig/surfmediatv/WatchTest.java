/*
 * Tests watching from the guide. Choosing a live channel caches its HLS stream and then opens
 * PlayerActivity; a finished show opens NativePlayer; Enter in the player opens
 * ListChannelsDialog, whose choice plays in the same player; and the end of a recorded show moves
 * on to the next one. startedPlayer polls because the player starts only after caching. media() is
 * called before a player is built, so each stream's outcome and length are set.
 */
package ca.syviro.elementrouterconfig.surfmediatv;

import static ca.syviro.elementrouterconfig.surfmediatv.StandIn.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.ListView;
import android.widget.VideoView;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Watching: the start dialog, the HLS cache, the players and the in-player channel list. */
@RunWith(RobolectricTestRunner.class)
public class WatchTest {

    private static Intent startedPlayer() throws Exception {
        Intent[] found = new Intent[1];
        // A one-element array lets the lambda keep the intent it found; the test waits until
        // started() returns one, which happens once caching is done.
        waitFor(() -> (found[0] = started()) != null);
        return found[0];
    }

    @Test
    public void choosingLiveChannel_cachesHlsThenOpensPlayer() throws Exception {
        signIn("demo", "demo", false);
        ActivityController<MainChannelList> guide = Robolectric.buildActivity(MainChannelList.class, started()).setup();
        MainChannelList main = guide.get();
        ListView list = (ListView) main.findViewById(R.id.mainlist);
        // Row 1 is the channel whose live stream is ch1.
        list.performItemClick(null, 1, 1);
        assertEquals("City TV:live...", shadowOf(main.dialog).getMessage().toString());
        Intent play = startedPlayer();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("http://localhost/s1/live/ch1/ch1.m3u8", play.getDataString());
        // The player is told the channel id 1 in CONTENT_CHANNELID.
        assertEquals(1, play.getIntExtra(MainChannelList.CONTENT_CHANNELID, -1));
        // The cache's stream folder holds the playlist and at least one segment named
        // ch1_<digits>.ts.
        String[] cached = new File(main.getCacheDir(), "stream").list();
        assertTrue(Arrays.toString(cached), Arrays.asList(cached).contains("ch1.m3u8"));
        assertTrue(Arrays.toString(cached), Arrays.stream(cached).anyMatch(f -> f.matches("ch1_\\d+\\.ts")));

        // Back in the guide, choosing again caches with one poll, not two.
        guide.pause().resume();
        // After a pause and resume of the guide, the same channel is chosen a second time.
        list.performItemClick(null, 1, 1);
        HLSCache cache = ReflectionHelpers.getField(main, "hlsCache");
        // Only one status poll is queued, even though caching was started twice.
        assertEquals(1, queued(cache.mStatusChecker));
    }

    @Test
    public void choosingFinishedShow_opensNativePlayer() throws Exception {
        MainChannelList main = guide("demo", "demo", false);
        ListView list = (ListView) main.findViewById(R.id.mainlist);
        key(main, KeyEvent.KEYCODE_DPAD_DOWN);
        // Left moves channel 1's window to an earlier show, and tapping its button1 opens that
        // show.
        key(main, KeyEvent.KEYCODE_DPAD_LEFT);
        list.getAdapter().getView(1, null, list).findViewById(R.id.button1).performClick();
        assertTrue(shadowOf(main.dialog).getMessage().toString().startsWith("Opening City TV-"));
        Intent play = started();
        assertEquals(NativePlayer.class.getName(), play.getComponent().getClassName());
        // A finished show plays from a recording path, rec/1/<digits>.mp4.
        assertTrue(play.getDataString(), play.getDataString().matches("http://localhost/s1/rec/1/\\d+\\.mp4"));

        NativePlayer nativePlayer = Robolectric.buildActivity(NativePlayer.class, play).setup().get();
        VideoView video = (VideoView) nativePlayer.findViewById(R.id.videoView1);
        // The VideoView's URI must equal the intent's data; a null URI string is compared as null.
        assertEquals(play.getData(), shadowOf(video).getVideoURIString() == null ? null : Uri.parse(shadowOf(video).getVideoURIString()));
        // A PopupMenu supplies a real Menu for the player's options menu.
        Menu menu = new PopupMenu(nativePlayer, video).getMenu();
        assertTrue(nativePlayer.onCreateOptionsMenu(menu));
        assertTrue(nativePlayer.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
    }

    @Test
    public void playerOk_opensChannelList_whoseChoicePlaysInPlace() throws Exception {
        media(3600000);
        signIn("demo", "demo", false);
        Intent live = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/s1/live/ch1/ch1.m3u8"))
                .putExtra(MainChannelList.CONTENT_CHANNELID, 1);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, live).setup().get();
        assertTrue(playedLast("http://localhost/s1/live/ch1/ch1.m3u8"));

        // Enter returns true and shows the channel list dialog.
        assertTrue(key(player, KeyEvent.KEYCODE_ENTER));
        ListChannelsDialog channels = (ListChannelsDialog) ShadowDialog.getLatestDialog();
        // The dialog lists the six channels without the PVR row.
        assertEquals(6, channels.sampleAdapter.getCount());
        // Typing 9 reaches channel 9 at position 3 (2, 4, 7, 9). The dialog is checked after 2.1 s
        // of real time instead of 1.1 s.
        channels.onKeyUp(KeyEvent.KEYCODE_9, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_9));
        Thread.sleep(2100);
        waitFor(() -> channels.selectedid == 3);
        // A number too long for any channel is dropped.
        for (int i = 0; i < 10; i++)
            channels.onKeyUp(KeyEvent.KEYCODE_9, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_9));
        Thread.sleep(2100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Ten nines match no channel, so the selection stays on position 3.
        assertEquals(3, channels.selectedid);
        channels.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // Enter plays channel 4's stream in the same player and closes the dialog.
        assertTrue(playedLast("http://localhost/s1/live/ch4/ch4.m3u8"));
        assertFalse(channels.isShowing());

        // A list closed with a number still pending does not act on it.
        assertTrue(key(player, KeyEvent.KEYCODE_ENTER));
        ListChannelsDialog closed = (ListChannelsDialog) ShadowDialog.getLatestDialog();
        closed.onKeyUp(KeyEvent.KEYCODE_2, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_2));
        // The list is closed with back while "2" is still pending, and the selection stays at 3.
        closed.onBackPressed();
        Thread.sleep(2100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(3, closed.selectedid);
    }

    @Test
    public void endOfRecordedShow_playsTheNextShow() throws Exception {
        // Each stream ends after 1000 ms, so the recorded show ends almost at once.
        media(1000);
        signIn("demo", "demo", false);
        Channel chan = JSONLogin.GetChannel(1);
        // CacheData loads the channel's guide data before the test reads indexes from it.
        chan.CacheData();
        // Starts two shows before EPGWatchStart; next holds the URL GetURL(1) gives for the show
        // after it.
        chan.SetChannelIndex(chan.EPGWatchStart - 2);
        String next = chan.GetURL(1);
        Intent recorded = new Intent(Intent.ACTION_VIEW, Uri.parse(chan.GetURL()))
                .putExtra(MainChannelList.CONTENT_CHANNELID, 1);
        Activity player = Robolectric.buildActivity(PlayerActivity.class, recorded).setup().get();
        // When the stream ends, the player plays next and the channel's display index moves
        // forward by one.
        waitFor(() -> playedLast(next));
        assertEquals(chan.EPGWatchStart - 1, chan.EPGDisplayIndex);
    }
}
