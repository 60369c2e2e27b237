package control;

/**
 * Base of the control packet types (app.media.packet.ControlPacket).
 */
public class ControlBase {
}
