/*
 * Holds low-latency HLS settings, off by default. They include a check window with an initial
 * value of 3, a maximum of 10 and a step of 1, playback-rate bounds of 0.95 to 1.05, a
 * slow-download threshold, and two tables of water marks keyed by duration.
 */
package zendelin;

import java.util.ArrayList;
import java.util.List;

public class LowLatencyHlsConfig {
    public boolean enable = false;

    public int tsCheckWindowInit = 3;
    public int tsCheckWindowMax = 10;
    public int tsCheckWindowStep = 1;

    public double maxPlaybackRate = 1.05;
    public double minPlaybackRate = 0.95;

    public int slowDownloadToNowThreshold = 10;

    public static class PlaybackRatePolicySet {
        public List<PlaybackRatePolicyConfig> stable = new ArrayList<>();
        public List<PlaybackRatePolicyConfig> unstable = new ArrayList<>();

        /**
         * Fills each list with three rows that split tsDuration into 0–1, 1–2, and 2 upward. The
         * unstable rows use water marks one higher, for example 6/4 against 5/3. A list given in
         * the JSON replaces these rows wholesale.
         */
        public PlaybackRatePolicySet() {
            stable.add(new PlaybackRatePolicyConfig(0, 1, 5, 3));
            stable.add(new PlaybackRatePolicyConfig(1, 2, 5, 3));
            stable.add(new PlaybackRatePolicyConfig(2, Integer.MAX_VALUE, 4, 2));

            unstable.add(new PlaybackRatePolicyConfig(0, 1, 6, 4));
            unstable.add(new PlaybackRatePolicyConfig(1, 2, 6, 4));
            unstable.add(new PlaybackRatePolicyConfig(2, Integer.MAX_VALUE, 5, 3));
        }
    }
    public PlaybackRatePolicySet playbackRatePolicyConfigs = new PlaybackRatePolicySet();
}
