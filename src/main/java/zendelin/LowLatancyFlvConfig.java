/*
 * Holds playback-rate catch-up settings: an on switch, target buffer bounds, an adjustment time, a
 * 1.05 rate cap, and limits on how often acceleration may start.
 */
package zendelin;

public class LowLatancyFlvConfig {
    public boolean enable = true;
    public int maxTargetBufferToPlay = 6;
    public int minTargetBufferToPlay = 3;
    public int expectedAdjustmentTime = 30;
    public double maxPlaybackRate = 1.05;
    public int minIntervalTimeFromNormalToAccelerated = 300;
    public int minPeriodTimeOfMaxCountOfAcceleration = 1800;
    public int maxCountOfAccelerationInPeriodTime = 3;
}
