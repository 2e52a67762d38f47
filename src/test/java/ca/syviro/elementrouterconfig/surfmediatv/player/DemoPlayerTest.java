/*
 * Builds a minimal ID3v2.4 tag byte by byte and checks that DemoPlayer.parseId3 returns the TXXX
 * and PRIV frames with decoded fields, and any other frame by its id alone, in tag order.
 */
package ca.syviro.elementrouterconfig.surfmediatv.player;

import static org.junit.Assert.*;

import com.google.android.exoplayer.metadata.id3.Id3Frame;
import com.google.android.exoplayer.metadata.id3.PrivFrame;
import com.google.android.exoplayer.metadata.id3.TxxxFrame;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;

/** The ID3 frames that timed metadata carries. */
public class DemoPlayerTest {

    /**
     * Writes a 10-byte header (four-character id, four size bytes, two flag bytes) and then the
     * body; only the low size byte is set, so a body must stay under 128 bytes.
     */
    private static void frame(ByteArrayOutputStream out, String id, byte[] body) {
        out.write(id.getBytes(), 0, 4);
        out.write(new byte[] {0, 0, 0, (byte) body.length, 0, 0}, 0, 6);
        out.write(body, 0, body.length);
    }

    @Test
    public void parsesTxxxPrivAndOtherFrames() {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        // The first byte is the text encoding; the description and the value are split at the zero
        // byte, making an 11-byte body.
        frame(frames, "TXXX", "\3desc\0value".getBytes());
        frame(frames, "PRIV", "owner\0\1\2".getBytes());
        frame(frames, "TIT2", "\0Title".getBytes());
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        // The frames come to 21 + 18 + 16 = 55 bytes, which is held in the last size byte.
        tag.write(new byte[] {'I', 'D', '3', 4, 0, 0, 0, 0, 0, (byte) frames.size()}, 0, 10);
        tag.write(frames.toByteArray(), 0, frames.size());
        // These four zero bytes sit after the frames and outside the declared size.
        tag.write(new byte[4], 0, 4);

        List<Id3Frame> parsed = DemoPlayer.parseId3(tag.toByteArray());
        assertEquals(3, parsed.size());
        assertEquals("desc", ((TxxxFrame) parsed.get(0)).description);
        assertEquals("value", ((TxxxFrame) parsed.get(0)).value);
        assertEquals("owner", ((PrivFrame) parsed.get(1)).owner);
        assertEquals("TIT2", parsed.get(2).id);
    }
}
