package zendelin;

/**
 * Holds a collection interval in seconds and a cap on the number of stored states.
 */
public class RuntimeStateCollectConfig {
    public int collectIntervalSeconds = 3;
    public int stateCountLimit = 10;
}
