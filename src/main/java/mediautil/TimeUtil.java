package mediautil;

/**
 * Time unit conversions for the player's logs.
 */
public final class TimeUtil {

    private TimeUtil() {
    }

    public static long usToMs(long timeUs) {
        return timeUs / 1000;
    }
}
