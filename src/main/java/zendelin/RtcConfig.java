package zendelin;

/**
 * Holds one delay value, 3000 by default.
 */
public class RtcConfig {
    public int delay = 3000;
}
