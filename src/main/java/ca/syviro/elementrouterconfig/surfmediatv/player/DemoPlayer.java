/*
 * Wraps one android.media.MediaPlayer in a small state machine. prepare() creates or resets the
 * player, moves to PREPARING and lets the RendererBuilder set the source and start an asynchronous
 * prepare; onPrepared then moves to READY and applies the wanted play state, and onCompletion
 * moves to ENDED. Every state change goes to the listeners together with playWhenReady, while
 * errors from either the builder or the player set IDLE and go to onError. The surface, background
 * flag, wanted play state and pending seek are kept here, so calls made before the player is ready
 * take effect once it is. Timed metadata is parsed here as an ID3 tag.
 */
package ca.syviro.elementrouterconfig.surfmediatv.player;

import android.media.MediaPlayer;
import android.media.TimedMetaData;
import android.media.TimedText;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.widget.MediaController;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.metadata.id3.GeobFrame;
import com.google.android.exoplayer.metadata.id3.Id3Frame;
import com.google.android.exoplayer.metadata.id3.PrivFrame;
import com.google.android.exoplayer.metadata.id3.TxxxFrame;
import com.google.android.exoplayer.text.Cue;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays one stream through android.media.MediaPlayer, which plays HLS. Tracks come from its track
 * info, captions from its timed text and ID3 frames from its timed metadata. Track types are 0
 * video, 1 audio and 2 text; a selected track of -1 means none.
 */
public class DemoPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnTimedTextListener,
        MediaPlayer.OnTimedMetaDataAvailableListener {

    /** Gives the player its stream and starts preparing it. */
    public interface RendererBuilder {
        /**
         * Must set a data source and begin preparing; DemoPlayer itself waits for onPrepared and
         * never calls prepare on the MediaPlayer.
         */
        void buildRenderers(MediaPlayer player) throws IOException;
    }

    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);
        void onError(Exception e);
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                float pixelWidthHeightRatio);
    }

    public interface CaptionListener {
        void onCues(List<Cue> cues);
    }

    public interface Id3MetadataListener {
        void onId3Metadata(List<Id3Frame> id3Frames);
    }

    /**
     * The four states this player reports; ENDED is entered only from READY, and IDLE is set again
     * by release and by an error.
     */
    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;

    /** MediaPlayer's track type for each of the player's: 0 video, 1 audio, 2 text. */
    private static final int[] TRACK_TYPES = {MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO,
            MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT};

    private final RendererBuilder rendererBuilder;
    /**
     * Used to post builder errors to the main thread after prepare() has returned.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so a listener may add listeners while being notified without breaking the
     * loop.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private CaptionListener captionListener;
    private Id3MetadataListener id3MetadataListener;

    private MediaPlayer mediaPlayer;
    private Surface surface;
    private boolean backgrounded;
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    /**
     * Seek asked for before the player is prepared; onPrepared applies it, and until then it is
     * read back as the position.
     */
    private long pendingPosition;
    private int bufferedPercentage;

    public DemoPlayer(RendererBuilder rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void setCaptionListener(CaptionListener listener) {
        captionListener = listener;
    }

    public void setMetadataListener(Id3MetadataListener listener) {
        id3MetadataListener = listener;
    }

    /** Prepares the stream, again after an error. */
    public void prepare() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnTimedTextListener(this);
            mediaPlayer.setOnTimedMetaDataAvailableListener(this);
        } else {
            // An existing player is reset and reused, so prepare() after an error starts the same
            // stream again with the same listeners.
            mediaPlayer.reset();
        }
        setState(STATE_PREPARING);
        try {
            rendererBuilder.buildRenderers(mediaPlayer);
            mediaPlayer.setSurface(backgrounded ? null : surface);
        } catch (final IOException | RuntimeException e) {
            // Reported later, as the player's own errors are, so the caller's state is set by then.
            mainHandler.post(new Runnable() {
                public void run() {
                    reportError(e);
                }
            });
        }
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
        if (mediaPlayer != null && !backgrounded) {
            mediaPlayer.setSurface(surface);
        }
    }

    public void blockingClearSurface() {
        setSurface(null);
    }

    /** A backgrounded player goes on with its sound and draws no picture. */
    public void setBackgrounded(boolean backgrounded) {
        this.backgrounded = backgrounded;
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(backgrounded ? null : surface);
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        // Outside READY the wish is only stored and onPrepared applies it; setState(state) keeps
        // the state but tells listeners the new playWhenReady.
        if (state == STATE_READY) {
            if (playWhenReady) {
                mediaPlayer.start();
            } else {
                mediaPlayer.pause();
            }
            setState(state);
        }
    }

    public void seekTo(long positionMs) {
        pendingPosition = positionMs;
        // Also stored, so a seek asked for before preparation is carried out by onPrepared.
        if (isPrepared()) {
            mediaPlayer.seekTo((int) positionMs);
        }
    }

    public long getCurrentPosition() {
        return isPrepared() ? mediaPlayer.getCurrentPosition() : pendingPosition;
    }

    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        state = STATE_IDLE;
    }

    public int getTrackCount(int type) {
        return tracks(type).size();
    }

    public MediaFormat getTrackFormat(int type, int index) {
        // The index counts tracks of this type only: with track info [audio, video, audio], audio
        // index 1 is MediaPlayer track 2.
        int track = tracks(type).get(index);
        MediaPlayer.TrackInfo info = mediaPlayer.getTrackInfo()[track];
        android.media.MediaFormat f = info.getFormat();
        String mime = f != null && f.containsKey(android.media.MediaFormat.KEY_MIME)
                ? f.getString(android.media.MediaFormat.KEY_MIME) : null;
        // The MediaPlayer track number becomes the format's id, and any key the format lacks, or a
        // missing format, gives -1.
        return new MediaFormat(Integer.toString(track), mime,
                intOf(f, android.media.MediaFormat.KEY_BIT_RATE), intOf(f, android.media.MediaFormat.KEY_WIDTH),
                intOf(f, android.media.MediaFormat.KEY_HEIGHT), intOf(f, android.media.MediaFormat.KEY_CHANNEL_COUNT),
                intOf(f, android.media.MediaFormat.KEY_SAMPLE_RATE), info.getLanguage(), false);
    }

    public int getSelectedTrack(int type) {
        // Position of the selected MediaPlayer track within this type's list; -1 before
        // preparation or when it is not one of them.
        return isPrepared() ? tracks(type).indexOf(mediaPlayer.getSelectedTrack(TRACK_TYPES[type])) : -1;
    }

    public void setSelectedTrack(int type, int index) {
        // A negative index means none: the type's current track is deselected, if one is selected.
        if (index >= 0) {
            mediaPlayer.selectTrack(tracks(type).get(index));
        } else if (getSelectedTrack(type) >= 0) {
            mediaPlayer.deselectTrack(mediaPlayer.getSelectedTrack(TRACK_TYPES[type]));
        }
    }

    public MediaController.MediaPlayerControl getPlayerControl() {
        return new MediaController.MediaPlayerControl() {
            public void start() { setPlayWhenReady(true); }
            public void pause() { setPlayWhenReady(false); }
            public int getDuration() { return isPrepared() ? mediaPlayer.getDuration() : 0; }
            public int getCurrentPosition() { return (int) DemoPlayer.this.getCurrentPosition(); }
            public void seekTo(int pos) { DemoPlayer.this.seekTo(pos); }
            // True only when play is wanted and the player is READY, so it is false once the
            // stream has ended.
            public boolean isPlaying() { return playWhenReady && state == STATE_READY; }
            public int getBufferPercentage() { return bufferedPercentage; }
            public boolean canPause() { return true; }
            public boolean canSeekBackward() { return true; }
            public boolean canSeekForward() { return true; }
            public int getAudioSessionId() { return mediaPlayer == null ? 0 : mediaPlayer.getAudioSessionId(); }
        };
    }

    // MediaPlayer listeners

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (pendingPosition > 0) {
            mp.seekTo((int) pendingPosition);
        }
        // READY must be set before setPlayWhenReady, which starts or pauses only in that state and
        // then notifies listeners.
        state = STATE_READY;
        setPlayWhenReady(playWhenReady);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        reportError(new IOException("MediaPlayer error " + what + ", " + extra));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A completion in any other state, such as after an error, is not reported as an end.
        if (state == STATE_READY) {
            setState(STATE_ENDED);
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        for (Listener listener : listeners) {
            // MediaPlayer gives no rotation or pixel ratio, so 0 and square pixels are reported.
            listener.onVideoSizeChanged(width, height, 0, 1f);
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferedPercentage = percent;
    }

    @Override
    public void onTimedText(MediaPlayer mp, TimedText text) {
        if (captionListener != null) {
            // Text with no content clears the captions with an empty list; otherwise the whole
            // text becomes one cue.
            captionListener.onCues(text == null || text.getText() == null
                    ? Collections.<Cue>emptyList() : Collections.singletonList(new Cue(text.getText())));
        }
    }

    @Override
    public void onTimedMetaDataAvailable(MediaPlayer mp, TimedMetaData data) {
        if (id3MetadataListener != null) {
            id3MetadataListener.onId3Metadata(parseId3(data.getMetaData()));
        }
    }

    // Internal methods

    private boolean isPrepared() {
        // ENDED counts as prepared, so position, duration and tracks stay readable after the end.
        return mediaPlayer != null && (state == STATE_READY || state == STATE_ENDED);
    }

    private void setState(int newState) {
        state = newState;
        for (Listener listener : listeners) {
            listener.onStateChanged(playWhenReady, state);
        }
    }

    private void reportError(Exception e) {
        state = STATE_IDLE;
        for (Listener listener : listeners) {
            listener.onError(e);
        }
    }

    /** The player's track indexes of one type, in order; none until prepared. */
    private List<Integer> tracks(int type) {
        List<Integer> found = new ArrayList<Integer>();
        if (isPrepared()) {
            MediaPlayer.TrackInfo[] infos = mediaPlayer.getTrackInfo();
            for (int i = 0; i < infos.length; i++) {
                if (infos[i].getTrackType() == TRACK_TYPES[type]) {
                    found.add(i);
                }
            }
        }
        return found;
    }

    private static int intOf(android.media.MediaFormat format, String key) {
        return format != null && format.containsKey(key) ? format.getInteger(key) : -1;
    }

    private static final Charset[] ID3_CHARSETS = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16,
            StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};

    /**
     * The TXXX, PRIV and GEOB frames of an ID3v2.3 or v2.4 tag by their fields, other frames by
     * their id only.
     */
    static List<Id3Frame> parseId3(byte[] tag) {
        List<Id3Frame> frames = new ArrayList<Id3Frame>();
        // Anything shorter than the ten-byte header, or not starting with the ID3 marker, gives no
        // frames.
        if (tag == null || tag.length < 10 || tag[0] != 'I' || tag[1] != 'D' || tag[2] != '3') {
            return frames;
        }
        // Version 4 and later use sync-safe frame sizes; the tag size in header bytes 6 to 9 is
        // always sync-safe.
        boolean v4 = tag[3] >= 4;
        int end = Math.min(tag.length, 10 + size(tag, 6, true));
        int pos = 10;
        // Each frame needs a whole ten-byte header of four id bytes, four size bytes and two flag
        // bytes; a zero byte where an id should start is padding and ends the loop.
        while (pos + 10 <= end && tag[pos] != 0) {
            String id = new String(tag, pos, 4, StandardCharsets.ISO_8859_1);
            int start = pos + 10;
            pos = start + size(tag, pos + 4, v4);
            // A frame running past the end, or a negative size that puts pos below start, stops
            // parsing and keeps the frames found so far.
            if (pos > end || pos < start) {
                break;
            }
            // The first body byte is the text encoding, an index into ID3_CHARSETS; the two UTF-16
            // encodings end strings with two zero bytes, the others with one.
            int enc = tag[start] & 3;
            int width = (enc == 1 || enc == 2) ? 2 : 1;
            if (id.equals("TXXX")) {
                // The body is encoding, description, terminator and value, and the value runs to
                // its own terminator or to the frame's end.
                int a = terminator(tag, start + 1, pos, width);
                frames.add(new TxxxFrame(text(tag, start + 1, a, enc), text(tag, a + width, terminator(tag, a + width, pos, width), enc)));
            } else if (id.equals("PRIV")) {
                // The owner string is read as ISO-8859-1 up to its single zero byte; the rest of
                // the frame is not kept.
                frames.add(new PrivFrame(text(tag, start, terminator(tag, start, pos, 1), 0)));
            } else if (id.equals("GEOB")) {
                // The body is encoding, then a MIME type always read as ISO-8859-1 with a one-byte
                // terminator, then file name and description in the frame's encoding.
                int a = terminator(tag, start + 1, pos, 1);
                int b = terminator(tag, a + 1, pos, width);
                int c = terminator(tag, b + width, pos, width);
                frames.add(new GeobFrame(text(tag, start + 1, a, 0), text(tag, a + 1, b, enc), text(tag, b + width, c, enc)));
            } else {
                frames.add(new Id3Frame(id));
            }
        }
        return frames;
    }

    private static int size(byte[] b, int at, boolean syncSafe) {
        // Sync-safe sizes use seven bits of each of the four bytes: bytes 0,0,2,1 give 2*128+1 =
        // 257, where plain sizes give 2*256+1 = 513.
        int shift = syncSafe ? 7 : 8;
        int n = 0;
        for (int i = at; i < at + 4; i++) {
            n = (n << shift) | (b[i] & (syncSafe ? 0x7f : 0xff));
        }
        return n;
    }

    /** Where the string from 'from' ends: its zero terminator of 'width' bytes, or 'limit'. */
    private static int terminator(byte[] b, int from, int limit, int width) {
        // Steps by the width, so a two-byte terminator is matched only on a character boundary; a
        // string with no terminator runs to limit.
        for (int i = from; i + width <= limit; i += width) {
            if (b[i] == 0 && b[i + width - 1] == 0) {
                return i;
            }
        }
        return limit;
    }

    private static String text(byte[] b, int from, int to, int encoding) {
        return from >= to ? "" : new String(b, from, to - from, ID3_CHARSETS[encoding]);
    }
}
