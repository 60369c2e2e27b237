/*
 * Builds the fixed part of a log record from the config and session strings that Logger holds. The
 * constructor copies the ids out of Logger's current player config. buildFields then assembles a
 * StaticFields tree containing a GlobalPlayerInfo. The heavier OptionInfo block, which carries the
 * whole config, is attached only for every tenth index.
 */
package belletor;

import java.util.TimeZone;

import zendelin.ZendeLin;

public class StaticRecordPart {
    public class OptionInfo {
        public int timezone;
        public String UA;
        public String vendor;
        public String platform;
        public String feature;
        public Object playerConfig;
    }

    public class GlobalPlayerInfo {
        public String userIdUuid;
        public String deviceInfo;
        public String customInfo;
        public String version;
        public OptionInfo optionInfo;
    }

    public class StaticFields {
        public long userId;
        public String topicId;
        public String streamId;
        public GlobalPlayerInfo globalPlayerInfo;
        public long innerDrop = 0;
    }

    public long userId;
    public String userIdUuid;
    public String topicId;
    public String streamId;
    public ZendeLin playerConfig;
    public StaticFields fields;
    public boolean isOptionInfoShouldBeSent;

    public StaticRecordPart(int index, long innerDrop) {
        // Read once at construction, so Logger.init must have run; a later replacement of the
        // config does not change this record.
        ZendeLin playerConfig = Logger.getPlayerConfig();

        long userId = playerConfig.userId;
        String userIdUuid = playerConfig.userIdUuid;
        String topicId = playerConfig.topicId;
        String streamId = playerConfig.streamId;
        this.userId = userId;
        this.userIdUuid = userIdUuid;
        this.topicId = topicId;
        this.streamId = streamId;
        this.playerConfig = playerConfig;
        fields = new StaticFields();
        fields.innerDrop = innerDrop;

        // Indexes 0, 10, 20 and so on carry OptionInfo; for any other index
        // globalPlayerInfo.optionInfo stays null.
        if (index % 10 == 0) {
            isOptionInfoShouldBeSent = true;
        }
        buildFields();
    }

    private void buildFields() {
        fields.userId = userId;
        fields.topicId = topicId;
        fields.streamId = streamId;

        GlobalPlayerInfo globalPlayerInfo = new GlobalPlayerInfo();
        globalPlayerInfo.userIdUuid = userIdUuid;
        globalPlayerInfo.deviceInfo = Logger.getDeviceInfo();
        globalPlayerInfo.customInfo = Logger.getCustomInfo();
        globalPlayerInfo.version = Logger.getVersion();

        if (isOptionInfoShouldBeSent) {
            OptionInfo optionInfo = new OptionInfo();
            // getRawOffset is the standard offset in milliseconds, without daylight saving.
            // Integer division gives whole hours truncated toward zero, so +5:30 (19,800,000 ms)
            // becomes 5.
            optionInfo.timezone = (int) (TimeZone.getDefault().getRawOffset() / (1000 * 60 * 60));
            optionInfo.UA = "Java/Backend";
            optionInfo.vendor = "";
            optionInfo.platform = System.getProperty("os.name");
            optionInfo.feature = "unimplemented";
            optionInfo.playerConfig = this.playerConfig;

            globalPlayerInfo.optionInfo = optionInfo;
        }

        fields.globalPlayerInfo = globalPlayerInfo;
    }

    public StaticFields getFields() {
        return fields;
    }
}
