package zendelin;

/**
 * Holds limits on stall time and stall count within a sliding window, and is disabled by default.
 */
public class StalledSourceSwitchPolicy {
    public boolean enable = false;

    public int slidingWindowInMs = 60000;
    public int maxStalledDurationInMsInSlidingWindowInMs = 6000;
    public int maxStalledCountInSlidingWindowInMs = 3;
    public int minStalledDurationThreshold = 200; //忽略持续时间小于此值的卡顿
}
