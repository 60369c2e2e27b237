/*
 * Declares an empty subclass of control.ControlBase that adds no members.
 */
package app.media.packet;

public class ControlPacket extends control.ControlBase {
}
