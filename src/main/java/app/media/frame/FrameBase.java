/*
 * Declares an empty subclass of media.Frame that adds no members.
 */
package app.media.frame;

public class FrameBase extends media.Frame {
}
