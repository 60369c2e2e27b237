package zendelin;

/**
 * Holds a switch that is off by default, a key, a second flag and a time-sync address.
 */
public class SecureLinkConfig {
    public boolean enable = false;
    public String key = "";
    public boolean sVip = false;
    public String timeSyncUrl = "//worldtimeapi.org/api/timezone/Asia/Shanghai";
}
