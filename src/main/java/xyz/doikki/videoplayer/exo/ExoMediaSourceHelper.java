package xyz.doikki.videoplayer.exo;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.hls.p2p.DefaultHlsP2PEngine;
import com.google.android.exoplayer2.source.hls.p2p.HlsP2PEngine;
import com.google.android.exoplayer2.source.hls.p2p.HlsP2PLogger;
import com.google.android.exoplayer2.source.hls.p2p.Logger;
import com.google.android.exoplayer2.source.hls.p2p.xlabels.MultipleTestDefaultHlsP2pEngine;
import com.google.android.exoplayer2.source.hls.p2p.xlabels.XTEST_LABEL_MANAGER;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.util.Map;

import zendelin.ZendeLin;

import xyz.doikki.vzplayer.p2p.P2PDataSourceFactory;

/**
 * Builds the media source an {@link ExoMediaPlayer} plays and the HLS P2P engine it plays an HLS
 * source with, and holds what the NorvoVia SDK registers for P2P playback once per process: its P2P
 * data-source factory and the engine's logger. This copy replaces the one in player-exo 3.3.7.
 */
public final class ExoMediaSourceHelper {

    private static volatile ExoMediaSourceHelper sInstance;

    private final Context mAppContext;
    private P2PDataSourceFactory mP2PDataSourceFactory;
    private HlsP2PLogger mP2PLogger = HlsP2PLogger.NONE;

    private ExoMediaSourceHelper(Context context) {
        mAppContext = context.getApplicationContext();
    }

    public static ExoMediaSourceHelper getInstance(Context context) {
        if (sInstance == null) {
            synchronized (ExoMediaSourceHelper.class) {
                if (sInstance == null) {
                    sInstance = new ExoMediaSourceHelper(context);
                }
            }
        }
        return sInstance;
    }

    public void setP2PDataSourceFactory(P2PDataSourceFactory factory) {
        mP2PDataSourceFactory = factory;
    }

    /**
     * The HLS P2P engine logs through it from now on.
     */
    public void setP2PLogger(HlsP2PLogger logger) {
        mP2PLogger = logger;
        Logger.setLogger(logger);
    }

    /**
     * The engine that shares one HLS source's segments with peers; with the MULTIPLE_P2P_ENGINE label
     * open, as many engines as its value.
     */
    public HlsP2PEngine createHlsP2PEngine(ZendeLin config) {
        if (XTEST_LABEL_MANAGER.IS_OPEN(XTEST_LABEL_MANAGER.Label.MULTIPLE_P2P_ENGINE)) {
            return new MultipleTestDefaultHlsP2pEngine(mAppContext, mP2PLogger, config,
                    XTEST_LABEL_MANAGER.GET_VALUE_INT(XTEST_LABEL_MANAGER.Label.MULTIPLE_P2P_ENGINE));
        }
        return new DefaultHlsP2PEngine(mAppContext, mP2PLogger, config);
    }

    /**
     * HLS for an m3u8 url, else a progressive stream (mp4, flv, ...). It loads through the given
     * factory, or with none over HTTP with the given headers (and from files and content uris).
     */
    public MediaSource getMediaSource(String uri, Map<String, String> headers, DataSource.Factory dataSourceFactory) {
        MediaItem mediaItem = MediaItem.fromUri(uri);
        if (isHls(uri)) {
            return new HlsMediaSource.Factory(getDataSourceFactory(headers, dataSourceFactory)).createMediaSource(mediaItem);
        }
        return new ProgressiveMediaSource.Factory(getDataSourceFactory(headers, dataSourceFactory)).createMediaSource(mediaItem);
    }

    public static boolean isHls(String uri) {
        return Util.inferContentType(Uri.parse(uri)) == C.CONTENT_TYPE_HLS;
    }

    public DataSource.Factory getDataSourceFactory(Map<String, String> headers, DataSource.Factory dataSourceFactory) {
        if (dataSourceFactory != null) {
            return dataSourceFactory;
        }
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true);
        if (headers != null && !headers.isEmpty()) {
            httpFactory.setDefaultRequestProperties(headers);
        }
        return new DefaultDataSource.Factory(mAppContext, httpFactory);
    }
}
