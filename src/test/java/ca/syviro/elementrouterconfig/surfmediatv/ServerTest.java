/*
 * Tests how Server loads the guide from its file cache without the network. SaveEPGCache writes an
 * answer, GetFullEPG reads it into the channels held in JSONLogin, and names() lists a channel's
 * show names in guide order. The test sets JSONLogin.ctx, listChannels and listServers by hand
 * instead of signing in. Each answer comes from answer(), so the expected names follow from the
 * start times passed in.
 */
package ca.syviro.elementrouterconfig.surfmediatv;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The guide data rules: the four-hour file cache and the merge of a newer guide. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    private static String answer(long... starts) {
        // Builds an answer for channel 1 whose items carry an empty "type" field.
        return answer("1", ",\"type\":\"\"", starts);
    }

    /** One channel's guide answer; each item ends with 'type' ("" leaves the field out). */
    private static String answer(String chan, String type, long... starts) {
        // Each start s becomes a show named "S" + s that runs from s to s + 3600.
        StringBuilder rl = new StringBuilder();
        for (long s : starts)
            rl.append(rl.length() > 0 ? "," : "").append("{\"name\":\"S").append(s).append("\",\"start\":\"").append(s)
                    .append("\",\"end\":\"").append(s + 3600).append("\",\"desc\":\"\",\"url\":\"r.mp4\",\"avail\":\"true\"").append(type).append("}");
        // Wraps the items in the answer's one-channel arrays, with the stream path
        // live/ch<chan>.m3u8.
        return "{\"sec\":\"SERVER_SECRET_PLACEHOLDER\",\"sta\":\"success\",\"chan\":[\"" + chan + "\"],\"url\":[\"live/ch" + chan + ".m3u8\"],\"rl\":[[" + rl + "]]}";
    }

    private static List<String> names(Channel chan) {
        List<String> names = new ArrayList<String>();
        for (Object e : JSONLogin.GetEPG(chan))
            names.add(((Channel.ChannelEPG) e).name);
        return names;
    }

    @Test
    public void cachedGuideIsUsedForFourHours_andANewerOneMerges() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        JSONLogin.ctx = ctx;
        Channel chan = new Channel(ctx, "1", "One", "", "l.png", "l.png", "", "7", "1");
        Channel two = new Channel(ctx, "2", "Two", "", "l.png", "l.png", "", "7", "2");
        JSONLogin.listChannels = Arrays.asList(chan, two);
        // Nothing listens on port 1, so only the cache can answer.
        Server server = new Server(ctx, "7", "https://localhost:1", "S", "k", "hls", "1", "u", false);
        JSONLogin.listServers = Arrays.asList(server);
        // t is the current time in seconds rounded down to a whole hour; for example, 7205 becomes
        // 7200.
        long t = System.currentTimeMillis() / 1000 / 3600 * 3600;

        // The shows are given out of order (t, then t - 3600), and the channel lists them by start
        // time.
        server.SaveEPGCache(answer(t, t - 3600));
        assertTrue(server.GetFullEPG());
        assertEquals(Arrays.asList("S" + (t - 3600), "S" + t), names(chan));

        // The newer answer (t + 3600 and t) leaves two shows, with t once and t - 3600 gone.
        server.SaveEPGCache(answer(t + 3600, t));
        assertTrue(server.GetFullEPG());
        assertEquals(Arrays.asList("S" + t, "S" + (t + 3600)), names(chan));

        // A guide without channel 1 keeps its shows, and adds channel 2's, whose items have no type.
        server.SaveEPGCache(answer("2", "", t));
        // A guide for channel 2 alone, whose items have no type field, leaves channel 1's shows as
        // they were and gives channel 2 its own show.
        assertTrue(server.GetFullEPG());
        assertEquals(Arrays.asList("S" + t, "S" + (t + 3600)), names(chan));
        assertEquals(Arrays.asList("S" + t), names(two));

        // The cache file is named after server id 7, and its first line holds a time before the
        // data. A file whose first line is t - 1 is not accepted.
        try (FileWriter old = new FileWriter(new File(ctx.getFilesDir(), "servercache7.xml"))) {
            old.write((t - 1) + "\n" + answer(t));
        }
        assertFalse(server.GetFullEPG());
        // With nothing listening on port 1, the server also reports itself unreachable.
        assertFalse(server.IsReachable());
    }
}
