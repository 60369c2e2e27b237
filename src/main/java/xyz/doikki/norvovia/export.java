/*
 * Holds static, process-wide setup for the player: Init parses a JSON player config, merges values
 * from InitConfig and sets up logging, and CreateNorvoVia builds an H5Player from whatever config
 * is current. The first CreateNorvoVia also installs a P2P data source factory wrapping an HTTP
 * factory and loads test labels from the config, only once. Because that one-time setup reads
 * playerConfig when it runs, Init must come before the first CreateNorvoVia for its labels to
 * apply.
 */
package xyz.doikki.norvovia;

import android.content.Context;

import com.google.android.exoplayer2.source.hls.p2p.xlabels.XTEST_LABEL_MANAGER;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Log;

import java.util.EnumMap;
import java.util.Map;

import zendelin.AppNorvoViaConfig;
import zendelin.ZendeLin;

import belletor.Appender;
import belletor.FileAppender;
import belletor.InitConfig;
import belletor.Logger;

import xyz.doikki.videoplayer.exo.ExoMediaSourceHelper;
import xyz.doikki.vzplayer.p2p.P2PDataSourceFactory;
import xyz.doikki.vzplayer.p2p.VZExoLogger;
import xyz.doikki.vzplayer.p2p.VZHlsP2PLogger;

public class export {

    /**
     * Replaced as a whole by Init; starts as a default ZendeLin.
     */
    static ZendeLin playerConfig = new ZendeLin();
    static boolean isAddExternalAppenders = false;
    static boolean isP2PDataSourceInited = false;

    public static IH5Player CreateNorvoVia(NorvoViaView view) {
        initP2PDataSource(view.getContext().getApplicationContext());
        H5Player norvoVia = new H5Player(view, playerConfig);
        norvoVia.setConfig(playerConfig);
        return norvoVia;
    }

    public static String GetVersion() {
        return "2";
    }

    public static void Init(InitConfig initConfig, String playerConfigStr) {
        ZendeLin playerConfig_ = ZendeLin.fromJson(playerConfigStr);
        // When the CONFIG_FORCE_USE_ENV label is open, its value overrides the env parsed from the
        // JSON.
        if (XTEST_LABEL_MANAGER.IS_OPEN(XTEST_LABEL_MANAGER.Label.CONFIG_FORCE_USE_ENV)) {
            playerConfig_.env = XTEST_LABEL_MANAGER.GET_VALUE_STRING(XTEST_LABEL_MANAGER.Label.CONFIG_FORCE_USE_ENV);
        }
            // External appenders are added only on the first Init with a non-null config; the file
            // appender below is added on every call with a non-empty path.
            if (!isAddExternalAppenders && initConfig != null) {
                isAddExternalAppenders = true;
                for (Appender appender : initConfig.externalAppenders) {
                    Logger.addAppender(appender);
                }
            }
            if (initConfig != null) {
                if (initConfig.fileAppenderPath != null && !initConfig.fileAppenderPath.isEmpty()) {
                    Logger.addAppender(new FileAppender(initConfig.fileAppenderPath));
                }
                playerConfig_.appenders = initConfig.appenders;
                if (initConfig.isDebug != null) {
                    Logger.setShowLogDetail(initConfig.isDebug);
                }
                playerConfig_.userId = initConfig.userId;
                playerConfig_.topicId = initConfig.topicId;
                // Example: userId "u1" yields "u1_" followed by a random UUID, so the value
                // differs on every Init.
                playerConfig_.userIdUuid = playerConfig_.userId + "_" + java.util.UUID.randomUUID();
                Logger.init(playerConfig_, "", initConfig.deviceInfo, initConfig.customeInfo, initConfig.getAuthorizationCallback, initConfig.clusterDomain,initConfig.isDebugMode);
                if (XTEST_LABEL_MANAGER.IS_OPEN(XTEST_LABEL_MANAGER.Label.P2P_DETAIL_LOG)) {
                    Log.setLogger(new VZExoLogger());
                }
            }
        // Assigned last, so players created before Init use a default ZendeLin.
        playerConfig = playerConfig_;
    }

    private static Map<XTEST_LABEL_MANAGER.Label, String> ParseXLabelValues(AppNorvoViaConfig appNorvoViaConfig) {
        // Keyed by label; a name repeated in xlabels keeps its last value because put overwrites.
        var result = new EnumMap<XTEST_LABEL_MANAGER.Label, String>(XTEST_LABEL_MANAGER.Label.class);
        if (appNorvoViaConfig != null && appNorvoViaConfig.xlabels != null && !appNorvoViaConfig.xlabels.isEmpty()) {
            for (AppNorvoViaConfig.XLabel item : appNorvoViaConfig.xlabels) {
                if (item == null) {
                    continue;
                }
                // Names that GET_LABEL does not recognise are dropped.
                XTEST_LABEL_MANAGER.Label label = XTEST_LABEL_MANAGER.GET_LABEL(item.name);
                if (label != null) {
                    // A null or empty value is stored as "0".
                    String value = item != null && item.value != null && !item.value.isEmpty() ? item.value : "0";
                    result.put(label, value);
                }
            }
        }
        return result;
    }

    private static void initP2PDataSource(Context context) {
        if (isP2PDataSourceInited) {
            return;
        }
        // The flag is set before the work, so a failure below is not retried on the next
        // CreateNorvoVia.
        isP2PDataSourceInited = true;
        DefaultHttpDataSource.Factory defaultDataSourceFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent("norvovia")
                .setAllowCrossProtocolRedirects(true);
        P2PDataSourceFactory factory = new P2PDataSourceFactory(defaultDataSourceFactory);
        ExoMediaSourceHelper mediaSourceHelper = ExoMediaSourceHelper.getInstance(context);
        mediaSourceHelper.setP2PDataSourceFactory(factory);
        mediaSourceHelper.setP2PLogger(new VZHlsP2PLogger());

        // Labels come from playerConfig as it stands now; a later Init replaces playerConfig, but
        // this block does not run again.
        XTEST_LABEL_MANAGER.Init(playerConfig);
        Map<XTEST_LABEL_MANAGER.Label, String> xLabelPairs = ParseXLabelValues(playerConfig.GetAppNorvoViaConfig());
        // isOpenXLabel is set only when at least one recognised label was parsed.
        if (!xLabelPairs.isEmpty()) {
            XTEST_LABEL_MANAGER.SetOpenXLabels(xLabelPairs);
            XTEST_LABEL_MANAGER.isOpenXLabel = true;
        }
        Logger.SetPrintPackageName(XTEST_LABEL_MANAGER.IS_OPEN(XTEST_LABEL_MANAGER.Label.BELLETOR_PACKAGE_NAME));
    }

}
