/*
 * Shows a TV channel guide as a list whose row 0 is a header leading to recordings, followed by
 * one row per channel id with up to five program slots. Choosing a row by touch, D-pad or typed
 * digits highlights it and plays a small HLS preview through the player; choosing the highlighted
 * row again, or pressing a program slot, starts full playback in another activity, or offers to
 * record a show that has no URL yet. A Handler loop ticking once a second drives the digit-entry
 * timeout, the title clock, the recording-status alerts and a periodic EPG refresh on a background
 * task. The selectedid field ties these paths together: the adapter highlights that row,
 * UpdateView previews it, and the key handlers move it. The player field holds the preview;
 * preparePlayer creates it lazily and releasePlayer frees it and sets it back to null.
 */
package ca.syviro.elementrouterconfig.surfmediatv;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.CaptioningManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ca.syviro.elementrouterconfig.surfmediatv.player.DemoPlayer;
import ca.syviro.elementrouterconfig.surfmediatv.player.HlsRendererBuilder;

import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioCapabilitiesReceiver;
import com.google.android.exoplayer.metadata.id3.GeobFrame;
import com.google.android.exoplayer.metadata.id3.Id3Frame;
import com.google.android.exoplayer.metadata.id3.PrivFrame;
import com.google.android.exoplayer.metadata.id3.TxxxFrame;
import com.google.android.exoplayer.text.CaptionStyleCompat;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.text.SubtitleLayout;
import com.google.android.exoplayer.util.MimeTypes;
import com.google.android.exoplayer.util.Util;
import com.google.android.exoplayer.util.VerboseLogUtil;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainChannelList extends ActionBarActivity  implements View.OnClickListener, SurfaceHolder.Callback,
        DemoPlayer.Listener, DemoPlayer.CaptionListener, DemoPlayer.Id3MetadataListener,
        AudioCapabilitiesReceiver.Listener {

    /**
     * Holds the running EPG refresh task; onPostExecute and onCancelled set it back to null.
     */
    private GetListChannelsTask mListChannelsTask = null;
    /**
     * Digits typed so far for a direct channel jump; onKeyUp appends to it and runChannel empties
     * it.
     */
    private String channelSelect = "";

    private long continueWatchingTimer;
    private long hideDisplayTimer;

    /**
     * Last capability set reported to onAudioCapabilitiesChanged, kept so a repeated report with
     * the same value does not rebuild the player.
     */
    private AudioCapabilities audioCapabilities;
    private AudioCapabilitiesReceiver audioCapabilitiesReceiver;

    private static final String TAG = "PlayerActivity";
    /**
     * Group id for track items in the popups; onTrackItemClick ignores any item outside this
     * group.
     */
    private static final int MENU_GROUP_TRACKS = 1;
    /**
     * Menu item id is the track index plus this offset, so track 0 gets id 2 and the "off" item's
     * id 1 maps back to track -1.
     */
    private static final int ID_OFFSET = 2;

    /**
     * One process-wide cookie store, installed as the default handler in onCreate, that keeps
     * cookies only from the server that set them.
     */
    private static final CookieManager defaultCookieManager = new CookieManager();
    static {
        defaultCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    private View debugRootView;
    private TextView debugTextView;
    private TextView playerStateTextView;
    private SubtitleLayout subtitleLayout;
    private Button videoButton;
    private Button audioButton;
    private Button textButton;
    private Button retryButton;
    private MediaController mediaController;

    private DemoPlayer player;
    /**
     * True for a new player or after an error; preparePlayer calls prepare only while it is set,
     * and updateButtonVisibilities shows the retry button from it.
     */
    private boolean playerNeedsPrepare;

    /**
     * Intent extra keys for the login name and password; onCreate reads both and the settings item
     * forwards them to ConfigureActivity.
     */
    public static final String USER_ID = "muser";
    public static final String PASS_ID = "mpass";
    private String mUser, mPass;
    /**
     * Position read from the player just before releasePlayer frees it.
     */
    private long playerPosition;
    /**
     * Toggled from the audio popup; onPause keeps the player running in the background only while
     * this is true.
     */
    private boolean enableBackgroundAudio;

    /**
     * RunPreview sets both before preparePlayer, and getRendererBuilder reads them when a new
     * player is built.
     */
    private Uri contentUri;
    private int contentType;

    /**
     * Covers the video surface; onVideoSizeChanged hides it once video is drawn, and preview
     * changes and onPause show it again.
     */
    private View shutterView;
    private AspectRatioFrameLayout videoFrame;
    private SurfaceView surfaceView;
    /**
     * The single channel-start progress dialog; while it is non-null ShowChannelStartDialog
     * refuses to open another, so a start already in progress blocks further starts.
     */
    ProgressDialog dialog;

    private Channel channel;
    private String display;
    private boolean hideControls;
    private ListChannelsDialog mydialog;
    /**
     * Configured in onCreate with this activity and stopped on every onResume.
     */
    private HLSCache hlsCache;

    // Activity lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset the digit entry, both refresh deadlines and the highlighted row, so the first tick
        // of mStatusChecker begins a new refresh cycle with the header row selected.
        channelSelect = "";
        lastEPGUpdate = 0;
        lastReSignin = 0;
        selectedid = 0;

        Intent intent = getIntent();
        mUser = intent.getStringExtra(USER_ID);
        mPass = intent.getStringExtra(PASS_ID);

        setContentView(R.layout.activity_main_channel_list);
        // Must follow setContentView because it looks up the list view in the inflated layout.
        UpdateSampleAdapter();
        // Created before onResume, whose first tick of mStatusChecker posts to this handler.
        mHandler = new Handler();
        hlsCache = new HLSCache();
        hlsCache.Config(this, this);

        // This button shows the digits being typed; it stays hidden until startTimerChannelNumber
        // shows it.
        Button selectchannel = (Button)findViewById(R.id.selectchannel);
        selectchannel.setVisibility(View.INVISIBLE);
        selectchannel.setBackgroundResource(R.drawable.tvguidebutton);
        selectchannel .setText("");

        // The preview is a third of the screen width, at least 200 px, and a third of the screen
        // height, limited to 4:3 of the width when that would be taller than wide. Example:
        // 1920x1080 gives 640x360, but 1080x1920 gives width 360 and height 640, which is cut to
        // 270.
        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels / 3;
        if (width < 200)
            width = 200;
        int height = dm.heightPixels / 3;
        if (height > width)
            height = (width * 3) / 4;

        FrameLayout preview = (FrameLayout)findViewById(R.id.preview);
        RelativeLayout.LayoutParams parms = (RelativeLayout.LayoutParams)preview.getLayoutParams();
        parms.height = height;
        parms.width = width;
        preview.setLayoutParams(parms);
        preview.bringToFront();
        preview.setBackgroundResource(R.drawable.tvguidebutton);

        View root = findViewById(R.id.root);

        // Reports audio output changes to onAudioCapabilitiesChanged on this activity.
        audioCapabilitiesReceiver = new AudioCapabilitiesReceiver(getApplicationContext(), this);

        shutterView = findViewById(R.id.shutter);
        debugRootView = findViewById(R.id.controls_root);

        // Debug subtitleLayout, and buttons. Null or Hidden Now.
        surfaceView = (SurfaceView) findViewById(R.id.surface_view);
        // Lets surfaceCreated and surfaceDestroyed keep the player attached to the current
        // surface.
        surfaceView.getHolder().addCallback(this);
        debugTextView = (TextView) findViewById(R.id.debug_text_view);
        debugTextView.setVisibility(View.INVISIBLE);
        playerStateTextView = (TextView) findViewById(R.id.player_state_view);
        subtitleLayout = (SubtitleLayout) findViewById(R.id.subtitles);
        // Anchored to the root view but kept hidden; showControls brings it up after a player
        // error.
        mediaController = new MediaController(this);
        mediaController.setAnchorView(root);
        mediaController.hide();
        mediaController.setVisibility(View.INVISIBLE);
        retryButton = (Button) findViewById(R.id.retry_button);
        retryButton.setOnClickListener(this);
        videoButton = (Button) findViewById(R.id.video_controls);
        audioButton = (Button) findViewById(R.id.audio_controls);
        textButton = (Button) findViewById(R.id.text_controls);

        LinearLayout lm = (LinearLayout)findViewById(R.id.HeaderLayout);
        lm.setVisibility(View.INVISIBLE);
        playerStateTextView.setVisibility(View.INVISIBLE);

        // Installs the shared cookie manager only when it is not already the default, so creating
        // the activity again does not replace it.
        CookieHandler currentHandler = CookieHandler.getDefault();
        if (currentHandler != defaultCookieManager) {
            CookieHandler.setDefault(defaultCookieManager);
        }
    }

    int selectedid = 0;
    /**
     * Highlights a row and previews its current program. When rerun is true, or position is a
     * different non-negative row, selectedid changes and a scroll is posted; then a channel row
     * with a non-empty selected EPG URL starts a preview, and any other case hides the preview
     * frame and releases the player.
     */
    public void UpdateView(int position, boolean rerun) {
        if (rerun || (position >= 0 && selectedid != position)) {
            selectedid = position;
            ListView sampleList = (ListView) findViewById(R.id.mainlist);
            // Posted so the scroll runs after the list has handled the data change, placing the
            // row 100 px below the top.
            sampleList.post(new UpdateSelected(sampleList, selectedid, 100));
        }

        sampleAdapter.notifyDataSetChanged();

        // Row 0 is the header, so only rows above it hold an Integer channel id that can be cast.
        if (selectedid > 0) {
            int id = (int) sampleAdapter.getItem(selectedid);
            String url = JSONLogin.GetChannelEPGSelectedURL(id);
            if (url.length() > 0) {
                RunPreview(url);
                return;
            }
        }

        FrameLayout fl = (FrameLayout) findViewById(R.id.preview);
        fl.setVisibility(View.GONE);
        StopPreview();
        sampleAdapter.notifyDataSetChanged();
    }

    /**
     * Scrolls the list to one row on the UI thread; any exception from the list during the scroll
     * is ignored.
     */
    class UpdateSelected implements Runnable {
        ListView sampleList;
        int position;
        int distance;

        UpdateSelected(ListView s, int p, int d) {
            sampleList = s;
            position = p;
            distance = d;
        }

        public void run() {
            try {
                sampleList.setSelection(position);
                // setSelectionFromTop puts the row distance pixels below the top edge instead of
                // at the top.
                sampleList.setSelectionFromTop(position, distance);
                sampleAdapter.notifyDataSetChanged();

            } catch (Exception e) {

            }
        }
    }

    /**
     * Inflates the action bar menu; returning true makes it visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main_channel_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // The settings screen gets the same login extras this activity received.
        if (id == R.id.action_settings) {
            Intent intent = new Intent(getApplicationContext(), ConfigureActivity.class);
            intent.putExtra(PASS_ID, mPass);
            intent.putExtra(USER_ID, mUser);

            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Acts on a row chosen by number or key in two steps: the first choice only highlights the row
     * through UpdateView, and choosing the highlighted row again opens PVRActivity for the header
     * or starts the channel. An out-of-range position, including -1, becomes row 0, so typing a
     * number past the list lands on the header.
     */
    private void onSampleNumber(int position) {
        // Hides the digit display; digits already typed stay in channelSelect until runChannel
        // clears them.
        stopTimer();

        if (position >= sampleAdapter.getCount()) {
            position = 0;
        }
        if (position < 0) {
            position = 0;
        }

        Object item = sampleAdapter.getItem(position);
        if (item != null) {
            if (item instanceof Header) {
                if (selectedid == position) {
                    Intent intent = new Intent(getApplicationContext(), PVRActivity.class);
                    startActivity(intent);
                } else {
                    UpdateView(position, true);
                }
            } else {
                // Every non-header item is an Integer channel id, unboxed by this cast.
                int id = (int) item;
                if (selectedid == position) {
                    onSampleSelected(id);
                } else {
                    UpdateView(position, true);
                }
            }
        } else {
            // A null item sends the highlight back to the header row.
            selectedid = 0;
            UpdateView(selectedid, true);
        }
    }

    /**
     * Dismisses the start dialog and clears the field, which lets ShowChannelStartDialog open the
     * next one.
     */
    public void finishedRunningChannel() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
    /**
     * Starts the channel's selected EPG entry. With a URL it shows the start dialog and hands the
     * stream to the cache or to StartPlayer; without one the show has not started, so it reports
     * the free recording space and offers to record, or refuses when none is left.
     */
    private void PlayList(int chanid) {
        Channel chan = JSONLogin.GetChannel(chanid);
        if (chan != null) {
            String dialogString = chan.GetDialogDisplayString(0);
            String url = JSONLogin.GetChannelEPGSelectedURL(chanid);
            if ((url != null) && (url.length() > 0)) {
                // False while another start dialog is open, so a repeated press during a start
                // does nothing.
                if (ShowChannelStartDialog(dialogString)) {
                    // Frees the preview player before full playback begins.
                    StopPreview();
                    // An HLS stream is cached first; the cache starts the player.
                    if (url.endsWith("m3u8")) {
                        hlsCache.SetPlayerData(chan);
                        hlsCache.Start(url);
                    } else {
                        StartPlayer(url, chanid);
                    }
                }
            } else {
                // No playback starts on this path, so the start dialog is cleared before the
                // alerts.
                finishedRunningChannel();
                String txt = chan.GetChannelString(0);
                String available = "";

                PVRecordings p = JSONLogin.GetRecordings(false);
                if (p != null) {
                    // Free hours are the allowed hours in seconds minus the recorded seconds,
                    // divided by 3600. Example: 10 allowed hours with 27000 s recorded gives
                    // (36000 - 27000) / 3600 = 2.5, shown as "2.5 hours"; 0.5 prints as ".5 hour"
                    // because df2 has no integer digit; at or below 0 the no-space alert replaces
                    // the offer.
                    int recordedSeconds = p.TotalRecordingSeconds;
                    int maxRecordingSeconds = 3600*JSONLogin.MaxAllowedRecordingHours;

                    double recordingsHours = (maxRecordingSeconds - recordedSeconds) / (3600.0);
                    String rec = df2.format(recordingsHours);
                    if (recordingsHours > 1) {
                        available = "\n" + rec + " hours of recording space available";
                    } else if (recordingsHours > 0) {
                        available = "\n" + rec + " hour of recording space available";
                    } else {
                        createAlert("\n" + txt + "\n\ndid not start yet, but there is no more space left to record more shows");
                        return;
                    }

                }
                // When GetRecordings returns null the offer is made without a free-space line.
                createAlertPVR("\n" + txt + "\n\ndid not start yet, would you like to record it ? " + available, chanid);
            }
        }
    }

    private void onSampleSelected(int chanid) {
        stopTimer();
        PlayList(chanid);
    }

    /**
     * Opens the indeterminate start dialog and returns true, or returns false when one is already
     * held; the field stays set until finishedRunningChannel or onResume clears it.
     */
    public boolean ShowChannelStartDialog(String info) {
        if (dialog != null) {
            return false;
        }

        dialog = new ProgressDialog(this);
        dialog.setMessage(info);
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        dialog.show();
        return true;
    }

    /**
     * Chooses the player by the URL's last four characters: exactly "m3u8" opens PlayerActivity
     * with the channel id extra, anything else opens NativePlayer. Example: ".../index.m3u8" goes
     * to PlayerActivity, ".../live.ts" ends in "e.ts" and goes to NativePlayer.
     */
    public void StartPlayer(String URL, int id) {
        String ext = URL.substring(URL.length() - 4);
        if (!(ext.matches("m3u8"))) {
            Intent mpdIntent = new Intent(getApplicationContext(), NativePlayer.class).setData(Uri.parse(URL));
            startActivity(mpdIntent);
        } else {
            Intent mpdIntent = new Intent(getApplicationContext(), PlayerActivity.class).setData(Uri.parse(URL)).putExtra(CONTENT_CHANNELID, id);
            startActivity(mpdIntent);
        }
    }

    /**
     * Builds a new adapter with the header row at index 0 followed by channel ids, then installs
     * it on the list with single choice and the row click listener. Runs from onCreate and again
     * after each EPG refresh.
     */
    private void UpdateSampleAdapter() {
        ChannelListAdapter sadapt = new ChannelListAdapter(this, this);
        Header menu = new Header("PVR ...");
        sadapt.add(menu);

        // Adds the channel ids in ascending channel-number order.
        List<Channel> channels = JSONLogin.listChannels;
        // Each pass picks the smallest channelNum strictly above the last one added. Example:
        // numbers 5, 2, 9 are added as 2, 5, 9. A second channel with an already added number is
        // never picked, and numbers of 0 or below are never picked because nextchannel starts at
        // 0.
        int nextchannel = 0;
        int c = 0;
        while (c < channels.size()) {
            int chooseId = -1;
            // Upper bound for the search; a channel numbered at or above it is never chosen.
            int highestchannel = 0xfffffff;
            for (int j = 0; j < channels.size(); j++) {
                Channel chan = channels.get(j);
                int channumber = chan.channelNum;
                if (channumber <= nextchannel) {
                    continue;
                }
                if (channumber < highestchannel) {
                    chooseId = j;
                    highestchannel = channumber;
                }
            }
            // A pass that finds no candidate adds nothing; at most channels.size() passes run.
            if (chooseId < channels.size() && chooseId >= 0) {
                Channel chan = channels.get(chooseId);
                sadapt.add(chan.chanid);
                nextchannel = chan.channelNum;
            }

            c++;
        }

        sampleAdapter = sadapt;
        ListView sampleList = (ListView) findViewById(R.id.mainlist);
        sampleList.setOnItemClickListener(listClickListener);
        sampleList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        sampleList.setAdapter(sampleAdapter);
    }

    /**
     * An explicit extension is tried as ".ext", otherwise the URI's last path segment is used, and
     * Util.inferContentType classifies that text.
     */
    private static int inferContentType(Uri uri, String fileExtension) {
        String lastPathSegment = !TextUtils.isEmpty(fileExtension) ? '.' + fileExtension
                : uri.getLastPathSegment();
        return Util.inferContentType(lastPathSegment);
    }

    // OnClickListener methods

    @Override
    public void onClick(View view) {
        // The retry button, shown only while playerNeedsPrepare is set, prepares the preview again
        // and plays it.
        if (view == retryButton) {
            preparePlayer(true);
        }
    }

    // AudioCapabilitiesReceiver.Listener methods

    @Override
    public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
        // A repeated report with the same capabilities only brings an existing player back to the
        // foreground. A new value, or a report with no player, stores the capabilities and
        // rebuilds the player so the renderers are created for them.
        boolean audioCapabilitiesChanged = !audioCapabilities.equals(this.audioCapabilities);
        if (player != null && !audioCapabilitiesChanged) {
            player.setBackgrounded(false);
        } else {
            this.audioCapabilities = audioCapabilities;
            releasePlayer();
            preparePlayer(true);
        }
    }

    // Internal methods

    public static final String CONTENT_DISPLAY ="DISPLAYINFO";
    public static final String CONTENT_CHANNELID ="ChannelId";

    /**
     * Only TYPE_HLS is supported; every other contentType throws IllegalStateException. The user
     * agent is built from this context and the name "GuidePlayer".
     */
    private DemoPlayer.RendererBuilder getRendererBuilder() {
        String userAgent = Util.getUserAgent(this, "GuidePlayer");
        switch (contentType) {
            case TYPE_HLS:
                return new HlsRendererBuilder(this, userAgent, contentUri.toString());
            default:
                throw new IllegalStateException("Unsupported type: " + contentType);
        }
    }

    /**
     * Builds the player if none exists, wiring this activity as its state, caption and metadata
     * listener and the media controller to its control. Prepare runs once per player, or again
     * after onError; the surface and play flag are applied on every call because the surface may
     * have been recreated.
     */
    private void preparePlayer(boolean playWhenReady) {
        if (player == null) {
            player = new DemoPlayer(getRendererBuilder());
            player.addListener(this);
            player.setCaptionListener(this);
            player.setMetadataListener(this);
            // A fresh preview starts from the beginning of the stream.
            player.seekTo(0);
            playerNeedsPrepare = true;
            mediaController.setMediaPlayer(player.getPlayerControl());
            mediaController.setEnabled(true);
        }

        if (playerNeedsPrepare) {
            player.prepare();
            playerNeedsPrepare = false;
            updateButtonVisibilities();
        }
        player.setSurface(surfaceView.getHolder().getSurface());
        player.setPlayWhenReady(playWhenReady);
    }

    /**
     * Saves the position, frees the player and sets the field to null, so the next preparePlayer
     * builds and prepares a new one.
     */
    private void releasePlayer() {
        if (player != null) {
            playerPosition = player.getCurrentPosition();
            player.release();
            player = null;
        }
    }

    @TargetApi(23)
    private boolean maybeRequestPermission() {
        return false;
    }

    @TargetApi(23)
    private boolean requiresPermission(Uri uri) {
        return false;
    }


    // DemoPlayer.Listener implementation

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        // Track counts can change with the playback state, so the track buttons are recomputed on
        // each change.
        updateButtonVisibilities();
    }

    @Override
    public void onError(Exception e) {
        // Marking the player for prepare shows the retry button and makes the next preparePlayer
        // call prepare again.
        playerNeedsPrepare = true;
        updateButtonVisibilities();
        showControls();
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                   float pixelWidthAspectRatio) {
        // A reported video size means frames are arriving, so the shutter is lifted.
        shutterView.setVisibility(View.GONE);
    }

    // User controls

    private void updateButtonVisibilities() {
        // Track type 0 is video, 1 audio and 2 text, matching the popups below.
        retryButton.setVisibility(playerNeedsPrepare ? View.VISIBLE : View.GONE);
        videoButton.setVisibility(haveTracks(0) ? View.VISIBLE : View.GONE);
        audioButton.setVisibility(haveTracks(1) ? View.VISIBLE : View.GONE);
        textButton.setVisibility(haveTracks(2) ? View.VISIBLE : View.GONE);
    }

    private boolean haveTracks(int type) {
        // False when no player exists, which hides all three track buttons.
        return player != null && player.getTrackCount(type) > 0;
    }

    public void showVideoPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        configurePopupWithTracks(popup, null, 0);
        popup.show();
    }

    public void showAudioPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        Menu menu = popup.getMenu();
        // The background audio item uses id 0 in the default group, so it cannot collide with
        // track items, which are in MENU_GROUP_TRACKS with ids from 1.
        menu.add(Menu.NONE, 0, Menu.NONE, R.string.enable_background_audio);
        final MenuItem backgroundAudioItem = menu.findItem(0);
        backgroundAudioItem.setCheckable(true);
        backgroundAudioItem.setChecked(enableBackgroundAudio);
        PopupMenu.OnMenuItemClickListener clickListener = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item == backgroundAudioItem) {
                    // The check mark is not toggled for the item, so the new value is the opposite
                    // of its current check state; returning true stops track handling for this
                    // item.
                    enableBackgroundAudio = !item.isChecked();
                    return true;
                }
                return false;
            }
        };

        configurePopupWithTracks(popup, clickListener, 1);
        popup.show();
    }

    public void showTextPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        configurePopupWithTracks(popup, null, 2);
        popup.show();
    }

    public void showVerboseLogPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        Menu menu = popup.getMenu();
        menu.add(Menu.NONE, 0, Menu.NONE, R.string.logging_normal);
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.logging_verbose);
        menu.setGroupCheckable(Menu.NONE, true, true);
        // Checks the item that matches the current logging state: id 1 when every tag is verbose,
        // otherwise id 0.
        menu.findItem(VerboseLogUtil.areAllTagsEnabled() ? 1 : 0).setChecked(true);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 0) {
                    VerboseLogUtil.setEnableAllTags(false);
                } else {
                    VerboseLogUtil.setEnableAllTags(true);
                }
                return true;
            }
        });

        popup.show();
    }

    /**
     * Fills the popup with an "off" item and one item per track and checks the selected one. With
     * no player or no tracks it returns early, leaving the popup with only any items the caller
     * added.
     */
    private void configurePopupWithTracks(PopupMenu popup,
                                          final PopupMenu.OnMenuItemClickListener customActionClickListener,
                                          final int trackType) {
        if (player == null) {
            return;
        }
        int trackCount = player.getTrackCount(trackType);
        if (trackCount == 0) {
            return;
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The caller's listener sees the item first; only when it does not consume the
                // click is the item treated as a track choice.
                return (customActionClickListener != null
                        && customActionClickListener.onMenuItemClick(item))
                        || onTrackItemClick(item, trackType);
            }
        });

        Menu menu = popup.getMenu();
        menu.add(MENU_GROUP_TRACKS, 1, Menu.NONE, R.string.off);
        for (int i = 0; i < trackCount; i++) {
            menu.add(MENU_GROUP_TRACKS, i + ID_OFFSET, Menu.NONE,
                    buildTrackName(player.getTrackFormat(trackType, i)));
        }
        menu.setGroupCheckable(MENU_GROUP_TRACKS, true, true);
        // The selected track index plus ID_OFFSET is the item to check, so selection -1 checks the
        // "off" item with id 1.
        menu.findItem(player.getSelectedTrack(trackType) + ID_OFFSET).setChecked(true);
    }

    /**
     * Builds the popup label of a track: "auto" for adaptive formats, otherwise joined parts that
     * depend on the MIME type, or "unknown" when every part is empty. Example: a 1280x720 video at
     * 2500000 bps with track id v1 gives "1280x720, 2.50Mbit,  (v1)".
     */
    private static String buildTrackName(MediaFormat format) {
        if (format.adaptive) {
            return "auto";
        }
        String trackName;
        if (MimeTypes.isVideo(format.mimeType)) {
            trackName = joinWithSeparator(joinWithSeparator(buildResolutionString(format),
                    buildBitrateString(format)), buildTrackIdString(format));
        } else if (MimeTypes.isAudio(format.mimeType)) {
            trackName = joinWithSeparator(joinWithSeparator(joinWithSeparator(buildLanguageString(format),
                    buildAudioPropertyString(format)), buildBitrateString(format)), buildTrackIdString(format));
        } else {
            trackName = joinWithSeparator(joinWithSeparator(buildLanguageString(format),
                    buildBitrateString(format)), buildTrackIdString(format));
        }
        return trackName.length() == 0 ? "unknown" : trackName;
    }

    private static String buildResolutionString(MediaFormat format) {
        // A width or height of -1 means unknown and yields no resolution part.
        return format.width == -1 || format.height == -1
                ? "" : format.width + "x" + format.height;
    }

    private static String buildAudioPropertyString(MediaFormat format) {
        // Either value being -1 drops the whole channel and rate part.
        return format.channelCount == -1 || format.sampleRate == -1
                ? "" : format.channelCount + "ch, " + format.sampleRate + "Hz";
    }

    private static String buildLanguageString(MediaFormat format) {
        // An empty language or "und" yields no language part.
        return TextUtils.isEmpty(format.language) || "und".equals(format.language) ? ""
                : format.language;
    }

    private static String buildBitrateString(MediaFormat format) {
        // Converts bits per second to megabits with two decimals; Locale.US keeps the decimal
        // point a dot. Example: 800000 gives "0.80Mbit", and -1 gives no part.
        return format.bitrate == -1 ? ""
                : String.format(Locale.US, "%.2fMbit", format.bitrate / 1000000f);
    }

    private static String joinWithSeparator(String first, String second) {
        // An empty part is skipped, so no stray separator appears. Example: ("", "b") gives "b"
        // and ("a", "b") gives "a, b".
        return first.length() == 0 ? second : (second.length() == 0 ? first : first + ", " + second);
    }

    private static String buildTrackIdString(MediaFormat format) {
        // The leading space and parentheses make the id read as a suffix after the separator.
        return format.trackId == null ? "" : " (" + format.trackId + ")";
    }

    /**
     * Maps an item in MENU_GROUP_TRACKS back to a track index by removing ID_OFFSET. Example: item
     * 3 selects track 1, and the "off" item 1 selects -1.
     */
    private boolean onTrackItemClick(MenuItem item, int type) {
        if (player == null || item.getGroupId() != MENU_GROUP_TRACKS) {
            return false;
        }
        player.setSelectedTrack(type, item.getItemId() - ID_OFFSET);
        return true;
    }

    private void toggleControlsVisibility()  {
        // Only hides the controller; nothing shows it again here.
        mediaController.hide();
    }

    private void showControls() {
        // A timeout of 0 keeps the controller on screen until it is hidden.
        mediaController.show(0);
    }


    // DemoPlayer.CaptionListener implementation

    @Override
    public void onCues(List<Cue> cues) {
        // Hands each cue list from the player straight to the subtitle view.
        subtitleLayout.setCues(cues);
    }

    // DemoPlayer.Id3MetadataListener implementation

    @Override
    public void onId3Metadata(List<Id3Frame> id3Frames) {
        // Each frame is only logged, with the fields of its type; unknown frame types log just
        // their id.
        for (Id3Frame id3Frame : id3Frames) {
            if (id3Frame instanceof TxxxFrame) {
                TxxxFrame txxxFrame = (TxxxFrame) id3Frame;
                Log.i(TAG, String.format("ID3 TimedMetadata %s: description=%s, value=%s",
                        txxxFrame.id, txxxFrame.description, txxxFrame.value));
            } else if (id3Frame instanceof PrivFrame) {
                PrivFrame privFrame = (PrivFrame) id3Frame;
                Log.i(TAG, String.format("ID3 TimedMetadata %s: owner=%s",
                        privFrame.id, privFrame.owner));
            } else if (id3Frame instanceof GeobFrame) {
                GeobFrame geobFrame = (GeobFrame) id3Frame;
                Log.i(TAG, String.format("ID3 TimedMetadata %s: mimeType=%s, filename=%s, description=%s",
                        geobFrame.id, geobFrame.mimeType, geobFrame.filename, geobFrame.description));
            } else {
                Log.i(TAG, String.format("ID3 TimedMetadata %s", id3Frame.id));
            }
        }
    }

    // SurfaceHolder.Callback implementation

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // With no player the new surface is attached later by preparePlayer.
        if (player != null) {
            player.setSurface(holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Do nothing.
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Detaches the player from the surface before the holder's surface goes away.
        if (player != null) {
            player.blockingClearSurface();
        }
    }

    // Internal methods
    private void configureSubtitleView() {
        // On API 19 and above, the user's system caption style and font scale are used, otherwise
        // the defaults at scale 1. The text size is a fraction scaled by the user's setting, e.g.
        // 0.0533 x 1.5 ≈ 0.08.
        CaptionStyleCompat captionStyle;
        float fontScale;
        if (Util.SDK_INT >= 19) {
            captionStyle = getUserCaptionStyleV19();
            fontScale = getUserCaptionFontScaleV19();
        } else {
            captionStyle = CaptionStyleCompat.DEFAULT;
            fontScale = 1.0f;
        }
        subtitleLayout.setStyle(captionStyle);
        subtitleLayout.setFractionalTextSize(0.0533f * fontScale);
    }

    @TargetApi(19)
    private float getUserCaptionFontScaleV19() {
        CaptioningManager captioningManager =
                (CaptioningManager) getSystemService(Context.CAPTIONING_SERVICE);
        return captioningManager.getFontScale();
    }

    @TargetApi(19)
    private CaptionStyleCompat getUserCaptionStyleV19() {
        CaptioningManager captioningManager =
                (CaptioningManager) getSystemService(Context.CAPTIONING_SERVICE);
        return CaptionStyleCompat.createFromCaptionStyle(captioningManager.getUserStyle());
    }

    /**
     * Adds seek keys to the media controller: fast forward jumps 15 s ahead and rewind 5 s back,
     * acting on key down and consuming both down and up. setMediaPlayer must have been called
     * before key events arrive, since the handler reads the stored control.
     */
    private static final class KeyCompatibleMediaController extends MediaController {

        private MediaController.MediaPlayerControl playerControl;

        public KeyCompatibleMediaController(Context context) {
            super(context);
        }

        @Override
        public void setMediaPlayer(MediaController.MediaPlayerControl playerControl) {
            super.setMediaPlayer(playerControl);
            this.playerControl = playerControl;
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            int keyCode = event.getKeyCode();
            if (playerControl.canSeekForward() && keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    playerControl.seekTo(playerControl.getCurrentPosition() + 15000); // milliseconds
                    show();
                }
                return true;
            } else if (playerControl.canSeekBackward() && keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    playerControl.seekTo(playerControl.getCurrentPosition() - 5000); // milliseconds
                    show();
                }
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Row 0 is always the header; every later item is an Integer channel id. It is replaced by
     * each UpdateSampleAdapter call.
     */
    ChannelListAdapter sampleAdapter;
    private Handler mHandler;
    /**
     * Tick period of mStatusChecker in milliseconds.
     */
    private int mInterval = 1000;
    /**
     * Set by onDestroy so a tick still pending does not reschedule itself.
     */
    public boolean finishTimer = false;
    /**
     * One tick: clock, alerts and digit timeout first, then the refresh deadlines.
     */
    public void StartPageTime() {
        UpdateTimeOnPage();
        UpdateProgramming();
    }

    /**
     * Reschedules itself every mInterval ms on mHandler until finishTimer is true, or until the
     * activity pauses; onResume starts it again. stopTimer clears only the digit entry and does
     * not end this loop.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            if (!finishTimer) {
                StartPageTime();
                mHandler.postDelayed(mStatusChecker, mInterval);
            }
        }
    };
    /**
     * Epoch-millisecond deadlines used by UpdateProgramming; 0 means not yet set.
     */
    long lastEPGUpdate = 0;
    long lastReSignin = 0;

    /**
     * Clears any pending digit entry, stops the cache and drops a start dialog left from before,
     * so new starts can open one. It then runs one tick at once, which schedules the following
     * ticks that onPause removed, and re-previews the highlighted row because onPause may have
     * released the player.
     */
    @Override
    public void onResume() {
        super.onResume();
        stopTimer();
        hlsCache.Stop();

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        mStatusChecker.run();
        UpdateView(selectedid, true);

    }


    /**
     * Pattern with no required integer digit and at most two decimals: 2.5 formats as "2.5", 3.0
     * as "3" and 0.5 as ".5".
     */
    private static DecimalFormat df2 = new DecimalFormat(".##");

    /**
     * A touch acts at once, unlike the two-step onSampleNumber: the header opens PVRActivity and a
     * channel row becomes the highlight and starts playing. A null item falls back to
     * onSampleNumber.
     */
    AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            Object obj = sampleAdapter.getItem(position);
            if (obj == null) {
                onSampleNumber(position);
            } else {
                stopTimer();
                if (obj instanceof Header) {
                    Intent intent = new Intent(getApplicationContext(), PVRActivity.class);
                    startActivity(intent);
                } else {
                    selectedid = position;
                    PlayList((int)obj);
                }
            }
        }
    };

    /**
     * Runs once per tick. Shows one alert for recording status 3 or 4 and resets any positive
     * status to 0 so the alert is not repeated; runs the digit jump once its deadline has passed;
     * and redraws the title clock at most once every 60 s.
     */
    public void UpdateTimeOnPage() {
        long t = System.currentTimeMillis();

        if (JSONLogin.RecordingStatus > 0) {
            if (JSONLogin.RecordingStatus == 3) {
                createAlert("Done \n the show is scheduled for recording");
            } else if (JSONLogin.RecordingStatus == 4) {
                createAlert("Failed to schedule the recording");
            }
            JSONLogin.RecordingStatus = 0;
        }

        if ((timer_set) && (channel_number_timeout < t)) {
            runChannel();
        }

        if (header_date_timeout < t) {
            // The deadline is moved before the work, so an exception in the block below leaves the
            // title unchanged until the next minute.
            header_date_timeout = t + 60000;
            try {
                Date dt = new Date();
                Calendar cal = Calendar.getInstance();
                cal.setTime(dt);
                todays_day = cal.get(Calendar.DAY_OF_YEAR);

                // The title shows the short weekday, day of month, 12-hour time and AM/PM marker,
                // with US names.
                SimpleDateFormat sdf = new SimpleDateFormat("EEE dd hh:mm aaa", Locale.US);
                String curTime = sdf.format(dt);
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(),0);
                String version = pInfo.versionName;
                getSupportActionBar().setTitle("Channel Guide TV (v"+version+"): List of Channels                    " + curTime);
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Handles clicks on program slots, channel numbers and logos, which all carry a tag from
     * GenerateChannelTag. A slot button acts at once; a number or logo acts at once only when its
     * row is already highlighted, otherwise it highlights the row.
     */
    View.OnClickListener bunhandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stopTimer();
            String tag = "";
            boolean runNow = false;

            if (v instanceof  Button) {
                tag = (String)((Button)v).getTag();
                runNow = true;
            } else if (v instanceof TextView) {
                tag = (String)((TextView)v).getTag();
            } else if (v instanceof ImageView) {
                tag = (String)((ImageView)v).getTag();
            } else {
                return;
            }

            if (tag.length() > 0) {
                int channelid = Channel.ParseChannelTag_ID(tag);
                Channel.ParseChannelTag_show(tag);
                String url = Channel.ParseChannelTag_url(tag);
                Channel.ParseChannelTag_name(tag);
                // The row position from the tag decides whether this click is the second choice of
                // the highlighted row.
                int position = Channel.ParseChannelTag_position(tag);
                int index = Channel.ParseChannelTag_Index(tag);
                if (selectedid == position) {
                    runNow = true;
                }
                if (!runNow) {
                    onSampleNumber(position);
                } else {
                    Object obj = sampleAdapter.getItem(position);
                    if (obj instanceof Header) {
                        Intent intent = new Intent(getApplicationContext(), PVRActivity.class);
                        startActivity(intent);
                    } else {
                        // Marks the clicked EPG entry as the channel's selection before the dialog
                        // text is built. This path calls StartPlayer directly with the tag's URL,
                        // without going through PlayList.
                        JSONLogin.SetChannelEPGSelected(channelid, index);
                        String dialogString = JSONLogin.GetDialogDisplayString(channelid, 0);
                        if (ShowChannelStartDialog(dialogString)) {
                            selectedid = position;
                            StartPlayer(url, channelid);
                        }
                    }
                }
            }
        }
    };

    /**
     * The left and right arrows carry their row position as an Integer tag set in getView; they
     * shift that channel's EPG window and redraw the row without moving the highlight.
     */
    View.OnClickListener leftHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int)((Button)v).getTag();
            Object inst = sampleAdapter.getItem(position);
            if (!(inst instanceof Header) && (inst != null)) {
                JSONLogin.EPGIndexMoveLeft((int)inst);
                UpdateView(position, false);
            }
        }
    };

    View.OnClickListener rightHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            int position = (int)((Button)v).getTag();

            Object inst = sampleAdapter.getItem(position);
            if (!(inst instanceof Header) && (inst != null)) {
                JSONLogin.EPGIndexMoveRight((int)inst);
                UpdateView(position, false);
            }
        }
    };

    /**
     * Refreshes the EPG off the UI thread; onPostExecute rebuilds the list on the UI thread
     * whether or not the refresh succeeded.
     */
    public class GetListChannelsTask extends AsyncTask<Void, Void, Boolean> {

        private MainChannelList m;

        GetListChannelsTask(MainChannelList main) {
            m = main;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONLogin.UpdateEPG();
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mListChannelsTask = null;
            m.UpdateSampleAdapter();
        }

        @Override
        protected void onCancelled() {
            mListChannelsTask = null;
        }
    }

    /**
     * Runs each tick. The first tick sets an hour-long window, the next sets the EPG deadline 24 h
     * ahead without fetching, and a refresh task starts only when a tick inside a window finds the
     * EPG deadline passed; each expired window is renewed for another hour on the next tick. So
     * the first refresh comes about a day after start, and later ones about daily.
     */
    private void UpdateProgramming() {

        long t = System.currentTimeMillis();

        if ((lastReSignin > 0) && (t <= lastReSignin)) {
            if ((lastEPGUpdate <= 0) || (t > lastEPGUpdate)) {
                if (lastEPGUpdate > 0) {
                    mListChannelsTask = new GetListChannelsTask(this);
                    mListChannelsTask.execute((Void) null);
                }
                lastEPGUpdate = t + (24 * 3600000);
            }
        } else {
            lastReSignin = t + 3600000;
        }
    }

    /**
     * Marker item for the recordings row; getView shows its own fixed text for it rather than
     * name.
     */
    public static class Header {
        public final String name;

        public Header(String name) {
            this.name = name;
        }

    }

    /**
     * Adapter whose items are the Header or Integer channel ids; the 0 resource is never inflated
     * because getView inflates its own row layout.
     */
    public class ChannelListAdapter extends ArrayAdapter<Object> {

        private MainChannelList mv;

        public ChannelListAdapter(MainChannelList parent, Context context) {
            super(context, 0);
            mv = parent;
        }
        @Override
        public Object getItem(int position) {
            return super.getItem(position);
        }

        /**
         * Sets one program slot from the channel's entry at epgindex, checking live first, then an
         * empty EPG, then an available entry, then anything else. The channel number and logo
         * share one tag and click state, so the last of the slots filled for a row decides what
         * they hold.
         */
        private void SetButtonText(Channel chan, int epgindex, Button t, int position, TextView txtChan, ImageView imageView, Object item) {
            // A live entry gets the highlighted background and makes the slot, number and logo
            // start it through bunhandler.
            if (chan.IsDisplayIndexLive(epgindex) == true) {
                String tag = chan.GenerateChannelTag(epgindex, position);
                String txt = chan.GetChannelString(epgindex);
                t.setText(txt);
                t.setBackgroundResource(R.drawable.tvguidebutton);
                t.setVisibility(View.VISIBLE);
                t.setClickable(true);
                t.setTag(tag);
                t.setOnClickListener(mv.bunhandler);
                txtChan.setClickable(true);
                txtChan.setOnClickListener(mv.bunhandler);
                txtChan.setTag(tag);
                imageView.setClickable(true);
                imageView.setOnClickListener(mv.bunhandler);
                imageView.setTag(tag);
            } else if (chan.IsEPGEmpty(epgindex) == true) {
                t.setText(chan.GetChannelString(epgindex));
                t.setVisibility(View.INVISIBLE);
                t.setClickable(false);
                txtChan.setClickable(false);
                imageView.setClickable(false);
            } else if (chan.IsEPGAtIndexAvailable(epgindex) == true) {
                String tag = chan.GenerateChannelTag(epgindex, position);
                String txt = chan.GetChannelString(epgindex);

                if (txt.length() <= 0) {
                    t.setVisibility(View.GONE);
                } else {
                    t.setText(txt);
                    t.setVisibility(View.VISIBLE);
                }
                // A future entry is clickable; the highlighted background marks an entry already
                // recorded.
                if (chan.IsIndexRecorded(epgindex) == true) {
                    t.setBackgroundResource(R.drawable.tvguidebutton);
                } else {
                    t.setBackgroundResource(R.drawable.tvguideempty);
                }
                t.setVisibility(View.VISIBLE);
                t.setClickable(true);
                t.setTag(tag);
                t.setOnClickListener(mv.bunhandler);
                txtChan.setClickable(true);
                txtChan.setOnClickListener(mv.bunhandler);
                txtChan.setTag(tag);
                imageView.setClickable(true);
                imageView.setOnClickListener(mv.bunhandler);
                imageView.setTag(tag);
            } else {
                // Any other entry shows its text with the empty background and cannot be clicked,
                // though it still carries a tag.
                t.setText(chan.GetChannelString(epgindex));
                String txt = chan.GetChannelString(epgindex);
                if (txt.length() <= 0) {
                    t.setVisibility(View.GONE);
                } else {
                    t.setText(txt);
                    t.setVisibility(View.VISIBLE);
                }
                t.setTag(chan.GenerateChannelTag(epgindex, position));
                t.setBackgroundResource(R.drawable.tvguideempty);

                t.setClickable(false);
                txtChan.setClickable(false);
                imageView.setClickable(false);
            }
        }

        /**
         * Fills a row for the header or a channel. Rows are recycled, so each branch sets
         * visibility, text and listeners again on every call. Any exception is printed and the
         * partly filled row is returned.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                Object item = getItem(position);
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_single, null, true);
                }

                TextView txtChan = (TextView) convertView.findViewById(R.id.channel);
                TextView txtEPG = (TextView) convertView.findViewById(R.id.txtEPG);
                TextView txtDesc = (TextView) convertView.findViewById(R.id.txtDesc);
                ImageView imageView = (ImageView) convertView.findViewById(R.id.img);
                TextView txtTitle = (TextView) convertView.findViewById(R.id.txt);
                Button bun1 = (Button) convertView.findViewById(R.id.button1);
                Button bun2 = (Button) convertView.findViewById(R.id.button2);
                Button bun3 = (Button) convertView.findViewById(R.id.button3);
                Button bun4 = (Button) convertView.findViewById(R.id.button4);
                Button bun5 = (Button) convertView.findViewById(R.id.button5);
                Button bun6 = (Button) convertView.findViewById(R.id.button6);

                if (item instanceof Header) {
                    // The highlighted row shows its number in blue on the button background.
                    if ((mv != null) && (mv.selectedid == position)) {
                        txtChan.setTextColor(Color.BLUE);
                        txtChan.setBackgroundResource(R.drawable.tvguidebutton);
                    } else {
                        txtChan.setTextColor(Color.BLACK);
                        txtChan.setBackgroundResource(R.drawable.tvnumempty);
                    }
                    bun1.setVisibility(View.GONE);
                    bun2.setVisibility(View.GONE);
                    bun3.setVisibility(View.GONE);
                    bun4.setVisibility(View.GONE);
                    bun5.setVisibility(View.GONE);
                    bun6.setVisibility(View.GONE);

                    // Comma-separated tag for the header row with its position in the fifth field.
                    String tag = "0," + "PVR..." + "," + "" + "," + "" + "," +
                            Integer.toString(position)+ "," + "0";
                    txtTitle.setVisibility(View.VISIBLE);
                    txtTitle.setText("PVR ..." );
                    txtTitle.setTag(tag);
                    txtChan.setText("0");
                    txtChan.setClickable(false);
                    txtDesc.setText("");
                    txtEPG.setText("");
                    imageView.setVisibility(View.GONE);
                    Button left = (Button) convertView.findViewById(R.id.left);
                    left.setVisibility(View.GONE);
                    Button right = (Button) convertView.findViewById(R.id.right);
                    right.setVisibility(View.GONE);
                } else {

                    txtTitle.setVisibility(View.GONE);
                    // CacheData runs before any other read of the channel in this row.
                    Channel chan = JSONLogin.GetChannel((int) item);
                    chan.CacheData();
                    txtChan.setText(chan.channum);
                    if ((mv != null) && (mv.selectedid == position)) {
                        txtChan.setTextColor(Color.BLUE);
                        txtChan.setBackgroundResource(R.drawable.tvguidebutton);
                    } else {
                        txtChan.setTextColor(Color.BLACK);
                        txtChan.setBackgroundResource(R.drawable.tvnumempty);
                    }

                    if (chan.logo != null) {
                        // Logos are files in the app's private files directory; a missing file or
                        // null logo leaves an invisible placeholder that keeps the layout.
                        File imgFile = new File(getContext().getFilesDir(), chan.logo);
                        if (imgFile.exists()) {
                            imageView.setImageURI(Uri.fromFile(imgFile));
                            imageView.setVisibility(View.VISIBLE);
                        } else {
                            imageView.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        imageView.setVisibility(View.INVISIBLE);
                    }


                    Button left = (Button) convertView.findViewById(R.id.left);
                    left.setText("<<");
                    left.setTag(position);
                    left.setOnClickListener(mv.leftHandler);
                    left.setVisibility(View.VISIBLE);
                    // Arrows start disabled and are enabled only when the channel has an EPG entry
                    // one step after or before the current one.
                    left.setEnabled(false);

                    Button right = (Button) convertView.findViewById(R.id.right);
                    right.setText(">>");
                    right.setTag(position);
                    right.setOnClickListener(mv.rightHandler);
                    right.setVisibility(View.VISIBLE);
                    right.setEnabled(false);

                    if (chan.IsEPGAtIndexAvailable(1)) {
                        right.setEnabled(true);
                    }
                    if (chan.IsEPGAtIndexAvailable(-1)) {
                        left.setEnabled(true);
                    }


                    // Slot order decides which tag the channel number and logo keep, since each
                    // call may overwrite them.
                    SetButtonText(chan, 0, bun1, position, txtChan, imageView, item);
                    SetButtonText(chan, 1, bun2, position, txtChan, imageView, item);
                    SetButtonText(chan, 2, bun3, position, txtChan, imageView, item);
                    SetButtonText(chan, 3, bun4, position, txtChan, imageView, item);
                    SetButtonText(chan, 4, bun5, position, txtChan, imageView, item);
                    txtEPG.setVisibility(View.VISIBLE);
                    txtEPG.setText(chan.GetEPGDesc(0));
                    txtDesc.setText(chan.GetEPGDescFull(0));
                }
                return convertView;
            } catch (Exception e) {
                System.out.println(e.toString());
            }
            return convertView;
        }


        @Override
        public int getViewTypeCount() {
            // Every row uses the same layout.
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position) instanceof Channel ? 1 : 0;
        }


    }

    /**
     * Day of the year, stored on each clock refresh.
     */
    public int todays_day;

    private boolean timer_set = false;
    /**
     * Only half of this is used: each digit sets a 1000 ms deadline. Ticks come every 1000 ms, so
     * the jump runs 1 to 2 s after the last digit; typing "1" and "2" within that time jumps to
     * channel 12.
     */
    private int CHANNEL_SELECT_TIMER = 2000;
    private long channel_number_timeout = 0;
    private long header_date_timeout = 0;

    /**
     * Each digit restarts the deadline and shows the typed digits above the list.
     */
    public void startTimerChannelNumber() {
        long t = System.currentTimeMillis();
        channel_number_timeout = t + (CHANNEL_SELECT_TIMER/2);
        timer_set = true;

        Button selectchannel = (Button) findViewById(R.id.selectchannel);
        selectchannel.setVisibility(View.VISIBLE);
        selectchannel.setText(channelSelect);
        selectchannel.bringToFront();
    }
    /**
     * Ends the pending jump and hides the digit display; it does not empty channelSelect, so a
     * later digit is appended to those already typed.
     */
    public void stopTimer() {
        if (timer_set) {
            timer_set = false;
        }
        Button selectchannel = (Button) findViewById(R.id.selectchannel);
        selectchannel.setVisibility(View.INVISIBLE);
        selectchannel.setText("");
    }
    /**
     * Goes to the first row whose channelNum equals the typed number; "0" or "000" goes to the
     * header row. If nothing matches, the entry is simply discarded. channelSelect holds only
     * digits from onKeyUp; a number above Integer.MAX_VALUE matches nothing.
     */
    public boolean runChannel() {
        stopTimer();
        if (channelSelect.length() > 0) {
            int c;
            try {
                // A string that does not parse becomes -1 and leads to no jump.
                c = Integer.parseInt(channelSelect);
            } catch (NumberFormatException e) {
                c = -1;
            }
            // Header rows are skipped, and the first channel whose number matches is passed to
            // onSampleNumber, which highlights it or starts it if already highlighted.
            if (c > 0) {
                for (int i = 0; i < sampleAdapter.getCount(); i++) {
                    Object obj = sampleAdapter.getItem(i);
                    if (obj instanceof Header) {
                        continue;
                    }
                    int id = (int) obj;
                    Channel ch = JSONLogin.GetChannel(id);
                    if (ch != null) {
                        if (ch.channelNum == c) {
                            onSampleNumber(i);
                            break;
                        }
                    }
                }
            } else if (c == 0) {
                onSampleNumber(0);
            }
        }
        channelSelect = "";
        return true;
    }
    /**
     * Shows a non-cancelable message in large centered text; only OK closes it.
     */
    public void createAlert(String data) {
        // Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("PVR Recording ...");

        TextView myMsg = new TextView(this);
        myMsg.setText(data);
        myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        myMsg.setTextSize(24);
        myMsg.setTextColor(Color.BLACK);

        alertDialogBuilder.setView(myMsg).setCancelable(false).setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface
                                                dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    /**
     * Channel offered for recording, read later by the Yes button; a second offer before the first
     * is answered replaces it.
     */
    private int pvrchannelid;
    /**
     * Asks whether to record the channel's next show; Yes calls ConfigureRecording and closes the
     * dialog only when the channel is found.
     */
    public void createAlertPVR(String data, int chanid) {
        // Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("PVR Recorder ... ");
        pvrchannelid = chanid;
        TextView myMsg = new TextView(this);
        myMsg.setText(data);
        myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        myMsg.setTextSize(24);
        myMsg.setTextColor(Color.BLACK);

        alertDialogBuilder.setView(myMsg).setCancelable(false).setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface
                                                dialog, int id) {
                        Channel c = JSONLogin.GetChannel(pvrchannelid);
                        if (c != null) {
                            c.ConfigureRecording();
                            dialog.cancel();
                        }
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    /**
     * Digit keys build a channel number and restart its deadline. ENTER jumps at once when digits
     * are pending, otherwise acts on the list's selected row; with none selected the position is
     * -1, which onSampleNumber turns into row 0.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
                channelSelect += "0";
                startTimerChannelNumber();
                return super.onKeyUp(keyCode, event);
            case KeyEvent.KEYCODE_1:
                channelSelect += "1";
                startTimerChannelNumber();
                return super.onKeyUp(keyCode, event);
            case KeyEvent.KEYCODE_2:
                channelSelect += "2";
                startTimerChannelNumber();
                return super.onKeyUp(keyCode, event);
            case KeyEvent.KEYCODE_3:
                channelSelect += "3";
                startTimerChannelNumber();
                return super.onKeyUp(keyCode, event);
            case KeyEvent.KEYCODE_4:
                channelSelect += "4";
                startTimerChannelNumber();
                return super.onKeyUp(keyCode, event);
            case KeyEvent.KEYCODE_5:
                channelSelect += "5";
                startTimerChannelNumber();
                return super.onKeyUp(keyCode, event);
            case KeyEvent.KEYCODE_6:
                channelSelect += "6";
                startTimerChannelNumber();
                return super.onKeyUp(keyCode, event);
            case KeyEvent.KEYCODE_7:
                channelSelect += "7";
                startTimerChannelNumber();
                return super.onKeyUp(keyCode, event);
            case KeyEvent.KEYCODE_8:
                channelSelect += "8";
                startTimerChannelNumber();
                return super.onKeyUp(keyCode, event);
            case KeyEvent.KEYCODE_9:
                channelSelect += "9";
                startTimerChannelNumber();
                return super.onKeyUp(keyCode, event);
            case KeyEvent.KEYCODE_ENTER:
                if (channelSelect.length() > 0) {
                    runChannel();
                    return true;
                }
                ListView sampleList = (ListView) findViewById(R.id.mainlist);
                int position = sampleList.getSelectedItemPosition();
                onSampleNumber(position);
                return super.onKeyUp(keyCode, event);
            // Up and down wrap around: up from row 0 goes to the last row, down from the last goes
            // to row 0.
            case KeyEvent.KEYCODE_DPAD_UP:
                selectedid -= 1;
                if (selectedid < 0) {
                    selectedid = sampleAdapter.getCount()-1;
                }
                UpdateView(selectedid, true);
                return super.onKeyUp(keyCode, event);
            case KeyEvent.KEYCODE_DPAD_DOWN:
                selectedid += 1;
                if (selectedid >= sampleAdapter.getCount()) {
                    selectedid = 0;
                }
                UpdateView(selectedid, true);
                return super.onKeyUp(keyCode, event);
            // Left and right shift the highlighted channel's EPG window; the header row has no
            // window and is skipped.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (selectedid > 0) {
                    int inst = (int) sampleAdapter.getItem(selectedid);
                    JSONLogin.EPGIndexMoveLeft(inst);
                    UpdateView(selectedid, false);
                }
                return super.onKeyUp(keyCode, event);
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (selectedid > 0) {
                    int inst = (int) sampleAdapter.getItem(selectedid);
                    JSONLogin.EPGIndexMoveRight(inst);
                    UpdateView(selectedid, false);
                }
                return super.onKeyUp(keyCode, event);
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * With background audio on, the player keeps running detached; otherwise it is released. The
     * shutter covers the last frame in both cases. The page ticks stop until onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        mHandler.removeCallbacks(mStatusChecker);
        if (player != null) {
            if (!enableBackgroundAudio) {
                releasePlayer();
            } else {
                player.setBackgrounded(true);
            }
            shutterView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Frees the player and ends the tick loop, in case a tick is still queued.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player != null) {
            releasePlayer();
        }
        finishTimer = true;
    }

    /**
     * Releases any running preview first so preparePlayer builds a new player for the new URI. The
     * type is always HLS, and the shutter stays until the first video size arrives.
     */
    private void RunPreview(String url) {
        shutterView.setVisibility(View.VISIBLE);
        releasePlayer();

        contentUri = Uri.parse(url);
        contentType = TYPE_HLS;
        configureSubtitleView();
        preparePlayer(true);

        FrameLayout fl = (FrameLayout) findViewById(R.id.preview);
        fl.setVisibility(View.VISIBLE);
        fl.bringToFront();
    }


    /**
     * Only releases the player and covers the surface; hiding the preview frame is left to
     * UpdateView.
     */
    private void StopPreview() {
        shutterView.setVisibility(View.VISIBLE);
        releasePlayer();

    }

    /**
     * Content type codes; getRendererBuilder builds a player only for TYPE_HLS.
     */
    public static final int TYPE_DASH = 0;
    public static final int TYPE_SS = 1;
    public static final int TYPE_HLS = 2;
    public static final int TYPE_OTHER = 3;
}
