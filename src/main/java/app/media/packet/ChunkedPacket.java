/*
 * Wraps a packet type and a list of byte chunks, and flattens the chunks into one array in list
 * order, with optional length bytes between them.
 */
package app.media.packet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

public class ChunkedPacket extends Packet {
    public final List<byte[]> chunks;

    public ChunkedPacket(int type, List<byte[]> chunks) {
        super(type);
        this.chunks = chunks;
    }

    public byte[] toBytes() throws IOException {
        return toBytesJoined(false);
    }

    // With prefixLengths, every chunk after the first is preceded by its length as a single byte
    public byte[] toBytesJoined(boolean prefixLengths) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        for (int i = 0; i < chunks.size(); i++) {
            byte[] chunk = chunks.get(i);
            // ByteArrayOutputStream.write(int) keeps only the low eight bits, so a 300-byte chunk
            // gets the prefix 44. Chunks of 2 and 3 bytes joined with prefixes give 2 + 1 + 3 = 6
            // bytes.
            if (prefixLengths && i > 0) baos.write(chunk.length);
            baos.write(chunk);
        }
        return baos.toByteArray();
    }
}
