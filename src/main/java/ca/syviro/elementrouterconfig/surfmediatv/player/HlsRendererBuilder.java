/*
 * Points a MediaPlayer at the stored URL with a User-Agent header and starts its asynchronous
 * prepare; the result comes back through the player's prepared or error listener.
 */
package ca.syviro.elementrouterconfig.surfmediatv.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Sets a player up for an HLS URL, asked for with the given user agent.
 */
public class HlsRendererBuilder implements DemoPlayer.RendererBuilder {

    private final Context context;
    private final String userAgent;
    private final String url;

    public HlsRendererBuilder(Context context, String userAgent, String url) {
        this.context = context;
        this.userAgent = userAgent;
        this.url = url;
    }

    @Override
    public void buildRenderers(MediaPlayer player) throws IOException {
        Map<String, String> headers = new HashMap<String, String>();
        // This is the only header sent, and its value comes from the caller.
        headers.put("User-Agent", userAgent);
        player.setDataSource(context, Uri.parse(url), headers);
        player.prepareAsync();
    }
}
