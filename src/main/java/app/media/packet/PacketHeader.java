package app.media.packet;

/**
 * Header of a PacketBundle.
 */
public class PacketHeader {
}
