package belletor;

import java.util.ArrayList;
import java.util.List;

/**
 * What the host app hands to export.Init for the logger: extra appenders, an optional log file,
 * the appender names for the player config, and who is logging.
 */
public class InitConfig {
    public Iterable<Appender> externalAppenders = new ArrayList<>();
    public String fileAppenderPath;
    public List<String> appenders;
    public Boolean isDebug;
    public long userId;
    public String topicId = "";
    public String deviceInfo = "";
    public String customeInfo = "";
    public StringSupplier getAuthorizationCallback;
    public String clusterDomain;
    public boolean isDebugMode;
}
