/*
 * Holds peer, upload and data-source settings that arrive as a JSON string embedded in a ZendeLin.
 * FromJsonString parses the text with a shared Gson into a temporary instance. Only if that
 * succeeds does it copy the values onto this object, clamping the percentage and replacing a null
 * label list. On any failure it returns false and leaves the current values as they were.
 * FromZendeLin and LoadFromZendeLin reach the same parse through a ZendeLin's
 * appNorvoViaConfigJsonString.
 */
package zendelin;

import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class AppNorvoViaConfig {

    public static class XLabel {
        public String value = "";
        public String name = "";
        public String comment = "";
    }

    public boolean statLogIsAttachedToLog = false;
    public boolean forceUseNewESUploader = true;
    public long statsMinUploadIntervalMs = 180000;
    public int maxIncommingPeerCount = 15;
    public int maxOutcommingPeerCount = 10;
    public int maxRequestSegmentPeerCount = 3;
    public int randomHttpPercent = 75; //0 - 100
    public boolean useOkHttpDataSource = true;
    public int bufferForPlaybackMs = 0;
    public String p2pTrafficUploadUrl = "https://www.baidu.com1";
    public List<XLabel> xlabels = new ArrayList<XLabel>();

    public boolean FromJsonString(String jsonString) {
        if(jsonString == null || jsonString.isEmpty()) {
            return false;
        }
        AppNorvoViaConfig newConfig = null;
        try {
            // Gson builds the instance through the no-arg constructor, so keys missing from the
            // JSON keep the defaults declared above. Malformed JSON throws, and the failure is
            // logged.
            newConfig = gson_.fromJson(jsonString, AppNorvoViaConfig.class);
        }catch (Exception e) {
            Log.d("default", "parse AppNorvoViaConfig fail:" + e);
            return false;
        }
        // Gson yields null for a JSON null document, which is treated as a failed parse.
        if(newConfig == null) {
            return false;
        }

        statLogIsAttachedToLog = newConfig.statLogIsAttachedToLog;
        forceUseNewESUploader = newConfig.forceUseNewESUploader;
        statsMinUploadIntervalMs = newConfig.statsMinUploadIntervalMs;
        maxIncommingPeerCount = newConfig.maxIncommingPeerCount;
        maxOutcommingPeerCount = newConfig.maxOutcommingPeerCount;
        maxRequestSegmentPeerCount = newConfig.maxRequestSegmentPeerCount;
        // Clamped to the range 0 to 100: 150 becomes 100 and -5 becomes 0.
        randomHttpPercent = Math.max( 0, Math.min(100, newConfig.randomHttpPercent ));
        p2pTrafficUploadUrl = newConfig.p2pTrafficUploadUrl;
        // Keeps xlabels non-null even when the JSON sets it to null. Otherwise the parsed list is
        // adopted by reference.
        if(newConfig.xlabels == null) {
            xlabels = new ArrayList<XLabel>();
        }else {
            xlabels = newConfig.xlabels;
        }
        useOkHttpDataSource = newConfig.useOkHttpDataSource;
        bufferForPlaybackMs = newConfig.bufferForPlaybackMs;
        return true;
    }

    /**
     * Returns false without touching any field when the ZendeLin or its string is null or empty.
     */
    public boolean FromZendeLin(ZendeLin config) {
        if(config == null || config.appNorvoViaConfigJsonString == null || config.appNorvoViaConfigJsonString.isEmpty()) {
            return false;
        }
        return FromJsonString( config.appNorvoViaConfigJsonString );
    }

    public boolean LoadFromZendeLin(ZendeLin config) {
        return FromZendeLin(config);
    }

    private static final Gson gson_ = new Gson();
}
