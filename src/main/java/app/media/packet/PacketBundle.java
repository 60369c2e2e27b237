/*
 * Groups a PacketHeader, a raw payload array and a list of Packet segments. All three are stored
 * as given, with no copying or null checks.
 */
package app.media.packet;

import java.util.List;

public class PacketBundle {
    public final PacketHeader header;
    public final byte[] payload;
    public final List<Packet> segments;

    public PacketBundle(PacketHeader header, byte[] payload, List<Packet> segments) {
        this.header = header;
        this.payload = payload;
        this.segments = segments;
    }
}
