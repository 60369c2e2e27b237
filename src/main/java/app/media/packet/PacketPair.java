/*
 * Pairs one DataPacket header with one PacketBody, both fixed at construction.
 */
package app.media.packet;

public class PacketPair {
    public final DataPacket header;
    public final PacketBody body;

    public PacketPair(DataPacket header, PacketBody body) {
        this.header = header;
        this.body = body;
    }
}
