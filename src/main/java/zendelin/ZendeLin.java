/*
 * Holds player settings as public fields with defaults, read from JSON through Gson. fromJson
 * parses into a ZendeLin and hands the result to merge. merge copies it field by field into a
 * fresh instance, so parse failures and null strings, lists or nested objects fall back to the
 * initializer defaults. merge then parses appNorvoViaConfigJsonString into the transient
 * appNorvoViaConfig_, which GetAppNorvoViaConfig returns. That derived object is never read from
 * or written to JSON, so it stays in step only through merge.
 */
package zendelin;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ZendeLin {
    private static final String TAG = "ZendeLin";
    public boolean loop = false;
    public boolean autoplay = true;
    public boolean muted = true;
    public float volume = 1.0f;
    public float speed = 1.0f;
    public String topicId = "";
    public String streamId = "";
    public long userId = -1;
    public String userIdUuid = "";
    public int slowRequestThreshold = 3000;
    public boolean enableBackgroundPlaying = true;
    public boolean antiIllegalRecordingEnabled = true;
    public SecureLinkConfig secureLinkConfig = new SecureLinkConfig();
    public LowLatancyFlvConfig lowLatancyFlvConfig = new LowLatancyFlvConfig();
    public LowLatencyHlsConfig lowLatencyHlsConfig = new LowLatencyHlsConfig();
    public StalledSourceSwitchPolicy stalledSourceSwitchPolicy = new StalledSourceSwitchPolicy();
    public HlsLoadPolicy hlsLoadPolicy = new HlsLoadPolicy();
    public boolean isLive = false;
    public int restartTimeoutForRecoverFromPaused = 10000;
    public boolean muteOnVideoDisplayDetect = false;
    public RuntimeStateCollectConfig runtimeStateCollect = new RuntimeStateCollectConfig();
    public static final String APPENDER_CONSOLE = "ConsoleAppender";
    public static final String APPENDER_ES = "ESAppender";
    /**
     * A mutable ArrayList built from Arrays.asList, so callers can add or remove appenders. A JSON
     * list, or merge, replaces the whole reference.
     */
    public List<String>appenders = new ArrayList<String>(Arrays.asList(APPENDER_CONSOLE, APPENDER_ES));
    public LogConfig logConfig = new LogConfig();
    public LogServerConfig logServerConfig = new LogServerConfig();
    public RtcConfig rtcConfig = new RtcConfig();
    public String env = "dev";
    public int maxBufferAppendErrorRecoveryCount = 1;
    public boolean stalledRecordInfoStatisticsEnabled = false;
    public String appNorvoViaConfigJsonString = "";

    /**
     * Parses into a fresh object, so a failed parse leaves a default AppNorvoViaConfig rather than
     * the previous values.
     */
    private  void ParseAppNorvoViaConfig() {
        appNorvoViaConfig_ = new AppNorvoViaConfig();
        // The boolean result is dropped, so an empty or unparsable string leaves the fresh
        // defaults in place.
        appNorvoViaConfig_.FromJsonString(appNorvoViaConfigJsonString);
    }

    /**
     * Catches any Gson exception and passes null on to merge, so bad JSON still returns a usable
     * default ZendeLin instead of throwing.
     */
    public static ZendeLin fromJson(String json) {
        ZendeLin config = null;
        try {
            config = gson_.fromJson(json, ZendeLin.class);
        } catch (Exception e) {
        }
        return merge(config);
    }

    /**
     * Always returns a new instance, never the argument, and null input yields pure defaults. For
     * example, {"env":null,"volume":0.5} parses with env null, and merge then gives volume 0.5 and
     * env "dev".
     */
    public static ZendeLin merge(ZendeLin config) {
        ZendeLin newConfig = new ZendeLin();
        if(config == null) {
            return newConfig;
        }
        // Primitive fields have no null state, so they are copied unconditionally. A value the
        // JSON omitted is still the default that the constructor left on config.
        newConfig.loop = config.loop;
        newConfig.autoplay = config.autoplay;
        newConfig.muted = config.muted;
        newConfig.volume = config.volume;
        newConfig.speed = config.speed;
        newConfig.isLive = config.isLive;
        newConfig.enableBackgroundPlaying = config.enableBackgroundPlaying;
        newConfig.antiIllegalRecordingEnabled = config.antiIllegalRecordingEnabled;
        newConfig.muteOnVideoDisplayDetect = config.muteOnVideoDisplayDetect;
        newConfig.stalledRecordInfoStatisticsEnabled = config.stalledRecordInfoStatisticsEnabled;

        newConfig.userId = config.userId;

        newConfig.slowRequestThreshold = config.slowRequestThreshold;
        newConfig.restartTimeoutForRecoverFromPaused = config.restartTimeoutForRecoverFromPaused;
        newConfig.maxBufferAppendErrorRecoveryCount = config.maxBufferAppendErrorRecoveryCount;


        // Strings are copied only when non-null, so an explicit JSON null keeps the default on
        // newConfig.
        if(config.topicId != null) {
            newConfig.topicId = config.topicId;
        }

        if(config.streamId != null) {
            newConfig.streamId = config.streamId;
        }

        if(config.userIdUuid != null) {
            newConfig.userIdUuid = config.userIdUuid;
        }

        if(config.env != null) {
            newConfig.env = config.env;
        }


        // Nested settings objects are shared by reference, not copied. Afterwards newConfig and
        // config point at the same instance, so mutating one mutates the other.
        if(config.secureLinkConfig != null) {
            newConfig.secureLinkConfig = config.secureLinkConfig;
        }

        if( config.lowLatancyFlvConfig != null) {
            newConfig.lowLatancyFlvConfig = config.lowLatancyFlvConfig;
        }

        if( config.lowLatencyHlsConfig != null) {
            newConfig.lowLatencyHlsConfig = config.lowLatencyHlsConfig;
        }

        if(config.stalledSourceSwitchPolicy != null) {
            newConfig.stalledSourceSwitchPolicy = config.stalledSourceSwitchPolicy;
        }

        if (config.hlsLoadPolicy != null) {
            newConfig.hlsLoadPolicy = config.hlsLoadPolicy;
        }

        if(config.runtimeStateCollect != null) {
            newConfig.runtimeStateCollect = config.runtimeStateCollect;
        }

        if(config.logConfig != null) {
            newConfig.logConfig = config.logConfig;
        }

        if(config.logServerConfig != null) {
            newConfig.logServerConfig = config.logServerConfig;
        }

        // The same holds for appenders. A JSON empty list is non-null, so it replaces the two
        // default appenders with none.
        if(config.appenders != null ) {
            newConfig.appenders = config.appenders;
        }

        if(config.rtcConfig != null) {
            newConfig.rtcConfig = config.rtcConfig;
        }

        if(config.appNorvoViaConfigJsonString != null) {
            newConfig.appNorvoViaConfigJsonString = config.appNorvoViaConfigJsonString;
        }

        // Must follow the copy of appNorvoViaConfigJsonString, because it parses that string into
        // appNorvoViaConfig_.
        newConfig.ParseAppNorvoViaConfig();

        return newConfig;
    }

    /**
     * Returns the live object built by the last merge, not a copy. On an instance made by new
     * ZendeLin or by Gson directly, it is still the default AppNorvoViaConfig.
     */
    public AppNorvoViaConfig GetAppNorvoViaConfig() {
        return appNorvoViaConfig_;
    }

    /**
     * transient keeps Gson from reading or writing this field, so toString omits it and only merge
     * fills it from the JSON string.
     */
    public transient AppNorvoViaConfig appNorvoViaConfig_ = new AppNorvoViaConfig();
    private static final Gson gson_ = new Gson();
    /**
     * Serializes each non-static, non-transient field with the shared Gson, so TAG, the appender
     * constants and appNorvoViaConfig_ are left out.
     */
    @Override
    public String toString() {
        return gson_.toJson(this);
    }
}
