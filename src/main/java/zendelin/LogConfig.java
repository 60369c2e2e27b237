/*
 * Holds a log level, a category string and an upload interval in seconds.
 */
package zendelin;

public class LogConfig {
    public int level = 1;
    public String categories = "all";
    public int uploadIntervalSeconds = 30;
}
