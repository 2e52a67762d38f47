/*
 * Plays one URL at a time in a DemoPlayer drawn on the SurfaceView, starting with the intent's
 * data. Play releases any current player before building a new one, so a switch from the channel
 * dialog and the automatic move to the next show both go through it. The channel looked up from
 * the intent's channel id drives that automatic move; when no channel matches, it is null and a
 * finished stream simply stops.
 */
package ca.syviro.elementrouterconfig.surfmediatv;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import ca.syviro.elementrouterconfig.surfmediatv.player.DemoPlayer;
import ca.syviro.elementrouterconfig.surfmediatv.player.HlsRendererBuilder;

import com.google.android.exoplayer.util.Util;

/**
 * Full-screen player of the intent's URI. OK opens the channel list, whose choice plays here in
 * the same player; when a recorded show ends, the channel's next show plays.
 */
public class PlayerActivity extends Activity implements SurfaceHolder.Callback, DemoPlayer.Listener {

    private DemoPlayer player;
    private SurfaceView surfaceView;
    private Channel channel;
    private int channelId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        surfaceView = (SurfaceView) findViewById(R.id.surface_view);
        surfaceView.getHolder().addCallback(this);
        channelId = getIntent().getIntExtra(MainChannelList.CONTENT_CHANNELID, -1);
        channel = JSONLogin.GetChannel(channelId);
        Play(getIntent().getData().toString());
    }

    /** Plays the channel's selected show in place of the current one. */
    public void DisplayChannel(Channel c) {
        channel = c;
        channelId = c.chanid;
        Play(c.GetURL());
    }

    private void Play(String url) {
        releasePlayer();
        // The user agent, built from the app and "GuidePlayer", is sent with each request for the
        // stream.
        player = new DemoPlayer(new HlsRendererBuilder(this, Util.getUserAgent(this, "GuidePlayer"), url));
        player.addListener(this);
        player.prepare();
        // If the surface is created only after this call, surfaceCreated attaches it then.
        player.setSurface(surfaceView.getHolder().getSurface());
        player.setPlayWhenReady(true);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Enter or the D-pad centre opens the channel dialog for the current channel instead of
        // the default key handling.
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            new ListChannelsDialog(this, channelId).show();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePlayer();
    }

    // DemoPlayer.Listener implementation

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        // The next show plays in a fresh player only at the end of a stream, and only when the
        // channel has a next show to move to.
        if (playbackState == DemoPlayer.STATE_ENDED && channel != null && channel.PlayNextIndex()) {
            DisplayChannel(channel);
        }
    }

    @Override
    public void onError(Exception e) {
        Log.e("PlayerActivity", "Playback failed", e);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthAspectRatio) {
    }

    // SurfaceHolder.Callback implementation

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (player != null) {
            player.setSurface(holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (player != null) {
            // Detaches the surface so the player no longer draws on the one being destroyed.
            player.blockingClearSurface();
        }
    }
}
