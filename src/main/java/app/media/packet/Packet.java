package app.media.packet;

/**
 * Base of the packet types: the packet's type code, as given.
 */
public class Packet {
    public final int type;

    public Packet(int type) {
        this.type = type;
    }
}
