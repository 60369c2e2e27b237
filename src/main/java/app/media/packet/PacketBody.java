package app.media.packet;

/**
 * Body of a PacketPair.
 */
public class PacketBody {
}
