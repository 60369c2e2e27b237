package media;

/**
 * Base of the media frame types (app.media.frame.FrameBase).
 */
public class Frame {
}
