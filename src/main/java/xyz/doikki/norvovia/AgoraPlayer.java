/*
 * Wraps the Agora RtcEngine so a live channel can be watched through the AbstractPlayer interface.
 * initPlayer builds the engine, its event handler and a SurfaceView; prepareAsync must follow, and
 * it parses channel, token and uid from mSource.url and joins the channel. From then on the engine
 * callbacks drive the listener: a successful join arms an 8-second timeout, a joining remote user
 * gets the SurfaceView attached and bound, and the first decoded remote frame cancels the timeout
 * and reports prepared. start and pause only mute or unmute remote streams, and the playback
 * position is wall-clock time since the first frame. release destroys the engine, after which
 * initPlayer must run again.
 */
package xyz.doikki.norvovia;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineConfig;
import io.agora.rtc2.video.VideoCanvas;
import io.agora.rtc2.video.VideoEncoderConfiguration;

import java.util.Map;

import belletor.Logger;

import xyz.doikki.videoplayer.player.AbstractPlayer;

/**
 * Agora RTE (Real-Time Engagement) SDK 伪播放器实现。
 * <p>
 * 声网是实时音视频 SDK，没有传统播放器的 URL 拉流概念。
 * 本类将 Agora 引擎包装为 AbstractPlayer 的实现。
 * <p>
 * 流 URL 格式：
 * <pre>rte://&lt;app_id&gt;/&lt;channel&gt;?token=&lt;t&gt;&amp;uid=&lt;u&gt;&amp;is_string_uid=&lt;b&gt;</pre>
 * <ul>
 *   <li>{@code &lt;app_id&gt;} — Agora 声网 App ID（从 url 头部提取）</li>
 *   <li>{@code &lt;channel&gt;} — 观看频道名（从 url 路径提取）</li>
 *   <li>{@code token} / {@code uid} — 传给 {@code joinChannelWithUserAccount()}</li>
 * </ul>
 * <p>
 * Token 由调用方通过流 URL 参数传入，本类不负责刷新 Token。
 */
public class AgoraPlayer extends AbstractPlayer {

    private static final String TAG = "AgoraPlayer";
    /** 无远端用户检测超时时间（毫秒）—— 8 秒内无远端用户加入则上报错误 */
    private static final int NO_USER_TIMEOUT_MS = 8000;

    /**
     * Application context taken in the constructor; used for the engine config and for creating
     * the SurfaceView.
     */
    private final Context mContext;

    /**
     * Its url is the only input the player reads: setDataSource ignores its arguments, while
     * extractAppId and prepareAsync parse this field.
     */
    private final PlayerSource mSource;

    /** 播放器视图，用于渲染远端视频 */
    private final NorvoViaView mPlayerView;
    /** Agora 引擎实例 */
    private RtcEngine mRtcEngine;
    /** 远端视频渲染视图 */
    private SurfaceView mRenderView;

    /** 加入频道标记 */
    private boolean mJoined;
    /** 播放标记 —— 由 start() / onFirstRemoteVideoDecoded 设置 */
    private boolean mIsPlaying;
    /** 首帧时间戳 —— 用于 getCurrentPosition() 计算已观看时长 */
    private long mStartTimeMs;
    /** 暂停时的播放位置 */
    private long mPausePositionMs;

    /** 超时检测 Handler */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks cancels exactly what onJoinChannelSuccess
     * queued with postDelayed.
     */
    private final Runnable mNoUserTimeout = this::onNoUserTimeout;

    public AgoraPlayer(Context context, PlayerSource source, NorvoViaView playerView) {
        mContext = context.getApplicationContext();
        mSource = source;
        mPlayerView = playerView;
    }

    /**
     * Must run before prepareAsync, start or pause, which do nothing while mRtcEngine is null. Any
     * exception is caught, logged and reported once as error -1 if a listener is set, and
     * mRtcEngine may then stay null.
     */
    @Override
    public void initPlayer() {
        try {
            final String appId = extractAppId();
            Logger.logI(Logger.insertLocation("xyz.doikki.norvovia.AgoraPlayer.initPlayer:59",
                    new Object[]{"AgoraPlayer: initPlayer appId=" + appId}));
            Logger.logI(Logger.insertLocation("xyz.doikki.norvovia.AgoraPlayer.initPlayer:60",
                    new Object[]{"AgoraPlayer: creating RtcEngine..."}));

            RtcEngineConfig config = new RtcEngineConfig();
            config.mContext = mContext;
            config.mAppId = appId;
            config.mEventHandler = new IRtcEngineEventHandler() {
                @Override
                public void onTokenPrivilegeWillExpire(String token) {
                    Logger.logW(Logger.insertLocation("xyz.doikki.norvovia.AgoraPlayer$1.onTokenPrivilegeWillExpire:143",
                            new Object[]{"AgoraPlayer: onTokenPrivilegeWillExpire"}));
                }

                @Override
                public void onRequestToken() {
                    Logger.logE(Logger.insertLocation("xyz.doikki.norvovia.AgoraPlayer$1.onRequestToken:148",
                            new Object[]{"AgoraPlayer: onRequestToken - token expired"}));
                }

                @Override
                public void onError(int err) {
                    Logger.logE(Logger.insertLocation("xyz.doikki.norvovia.AgoraPlayer$1.onError:116",
                            new Object[]{"AgoraPlayer: onError code=" + err + " " + describeError(err)}));
                    // Listener calls are posted to the main-looper handler so they run on the main
                    // thread; the SDK code is passed through unchanged as the error code.
                    mHandler.post(() -> {
                        if (mPlayerEventListener != null) {
                            mPlayerEventListener.onError(err, "Agora error: " + err);
                        }
                    });
                }

                @Override
                public void onConnectionStateChanged(int state, int reason) {
                    // The state names come only from this inline table; any other value is logged
                    // as UNKNOWN with its number.
                    Logger.logI(Logger.insertLocation("xyz.doikki.norvovia.AgoraPlayer$1.onConnectionStateChanged:131",
                            new Object[]{"AgoraPlayer: onConnectionStateChanged " +
                            (state == 1 ? "DISCONNECTED" : state == 2 ? "CONNECTING" : state == 3 ? "CONNECTED"
                                    : state == 4 ? "RECONNECTING" : state == 5 ? "FAILED" : "UNKNOWN(" + state + ")")
                            + " reason=" + reason}));
                    // Only the state logged as FAILED is reported, with the reason used as the
                    // listener's error code; other states are only logged.
                    if (state == 5) {
                        mHandler.post(() -> {
                            if (mPlayerEventListener != null) {
                                mPlayerEventListener.onError(reason, "Connection failed");
                            }
                        });
                    }
                }

                @Override
                public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
                    mJoined = true;
                    Logger.logI(Logger.insertLocation("xyz.doikki.norvovia.AgoraPlayer$1.onJoinChannelSuccess:69",
                            new Object[]{"AgoraPlayer: onJoinChannelSuccess channel=" + channel + " uid=" + uid + " elapsed=" + elapsed}));
                    // Starts the no-publisher countdown. Only onFirstRemoteVideoDecoded, stop and
                    // release cancel it; onUserJoined alone does not, so a remote user without
                    // decoded video still ends in error -2 after 8000 ms.
                    mHandler.postDelayed(mNoUserTimeout, NO_USER_TIMEOUT_MS);
                }

                @Override
                public void onUserJoined(int uid, int elapsed) {
                    Logger.logI(Logger.insertLocation("xyz.doikki.norvovia.AgoraPlayer$1.onUserJoined:81",
                            new Object[]{"AgoraPlayer: onUserJoined uid=" + uid + " elapsed=" + elapsed}));
                    // Each joining uid is bound to the same SurfaceView; the view itself is
                    // attached to mPlayerView at most once.
                    AgoraPlayer.this.setupRemoteVideo(uid);
                }

                @Override
                public void onUserOffline(int uid, int reason) {
                    Logger.logI(Logger.insertLocation("xyz.doikki.norvovia.AgoraPlayer$1.onUserOffline:105",
                            new Object[]{"AgoraPlayer: onUserOffline uid=" + uid + " reason=" + (reason == 0 ? "主动退出" : reason == 1 ? "网络超时" : reason == 2 ? "切换观众" : "未知(" + reason + ")")}));
                    // Any remote user going offline, whatever the reason, clears the playing flag
                    // and reports completion.
                    mHandler.post(() -> {
                        mIsPlaying = false;
                        if (mPlayerEventListener != null) {
                            mPlayerEventListener.onCompletion();
                        }
                    });
                }

                @Override
                public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
                    // 有远端视频了，取消超时检测
                    mHandler.removeCallbacks(mNoUserTimeout);
                    Logger.logI(Logger.insertLocation("xyz.doikki.norvovia.AgoraPlayer$1.onFirstRemoteVideoDecoded:88",
                            new Object[]{"AgoraPlayer: onFirstRemoteVideoDecoded uid=" + uid + " " + width + "x" + height + " elapsed=" + elapsed}));
                    // The fields are set inside the post so they change on the main thread, in the
                    // same step that reports prepared, then the size, then rendering start.
                    // mStartTimeMs set here is the zero point for getCurrentPosition.
                    mHandler.post(() -> {
                        mIsPlaying = true;
                        mStartTimeMs = System.currentTimeMillis();
                        if (mPlayerEventListener != null) {
                            mPlayerEventListener.onPrepared();
                            mPlayerEventListener.onVideoSizeChanged(width, height);
                            mPlayerEventListener.onInfo(MEDIA_INFO_RENDERING_START, 0);
                        }
                    });
                }

                @Override
                public void onLeaveChannel(RtcStats stats) {
                    Logger.logI(Logger.insertLocation("xyz.doikki.norvovia.AgoraPlayer$1.onLeaveChannel:75",
                            new Object[]{"AgoraPlayer: onLeaveChannel duration=" + (stats != null ? stats.totalDuration : 0) + "s"}));
                    mJoined = false;
                }

                @Override
                public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
                    mHandler.post(() -> {
                        if (mPlayerEventListener != null) {
                            // Remote video state 3 maps to buffering start and 2 to buffering end,
                            // with the SDK reason as the extra; every other state is dropped.
                            if (state == 3) {
                                mPlayerEventListener.onInfo(MEDIA_INFO_BUFFERING_START, reason);
                            } else if (state == 2) {
                                mPlayerEventListener.onInfo(MEDIA_INFO_BUFFERING_END, reason);
                            }
                        }
                    });
                }
            };

            mRtcEngine = RtcEngine.create(config);

            // Video is enabled so remote video can be received, while both local streams are muted
            // so nothing from this device is sent.
            mRtcEngine.enableVideo();
            mRtcEngine.muteLocalAudioStream(true);
            mRtcEngine.muteLocalVideoStream(true);

            // 设置视频编码配置
            VideoEncoderConfiguration videoConfig = new VideoEncoderConfiguration(
                    VideoEncoderConfiguration.VD_640x360,
                    VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
                    0,
                    VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE);
            mRtcEngine.setVideoEncoderConfiguration(videoConfig);

            // 创建远端视图（SurfaceView）
            mRenderView = new SurfaceView(mContext);
            mRenderView.setId(View.generateViewId());
            mRenderView.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // 先不添加到 mPlayerView，等远端用户加入后再添加

            Logger.logI(Logger.insertLocation("xyz.doikki.norvovia.AgoraPlayer.initPlayer:185",
                    new Object[]{"AgoraPlayer: initPlayer done, engine ready"}));
        } catch (Exception e) {
            // Only e.getMessage() is logged and reported, so an exception without a message shows
            // as "null".
            Logger.logE(Logger.insertLocation("xyz.doikki.norvovia.AgoraPlayer.initPlayer:187",
                    new Object[]{"AgoraPlayer: initPlayer failed: " + e.getMessage()}));
            if (mPlayerEventListener != null) {
                mPlayerEventListener.onError(-1, "init failed: " + e.getMessage());
            }
        }
    }

    @Override
    public void setDataSource(String path, Map<String, String> headers) {
        // Agora 不走 URL 拉流，URL 在 prepareAsync() 中通过 mSource.url 提取频道名
    }

    @Override
    public void setDataSource(AssetFileDescriptor fd) {
    }

    /**
     * Sets the playing flag even when no engine exists or no frame has arrived yet;
     * getCurrentPosition still returns 0 until mStartTimeMs is set.
     */
    @Override
    public void start() {
        Logger.logI(Logger.insertLocation("xyz.doikki.norvovia.AgoraPlayer.start:216",
                new Object[]{"AgoraPlayer: start (unmute remote streams)"}));
        if (mRtcEngine != null) {
            mRtcEngine.muteAllRemoteAudioStreams(false);
            mRtcEngine.muteAllRemoteVideoStreams(false);
        }
        mIsPlaying = true;
    }

    /**
     * Freezes the position: with the first frame at T and pause at T+5000, mPausePositionMs is
     * 5000. start does not move mStartTimeMs, so after a 3000 ms pause the position reads about
     * 8000 again.
     */
    @Override
    public void pause() {
        Logger.logI(Logger.insertLocation("xyz.doikki.norvovia.AgoraPlayer.pause:226",
                new Object[]{"AgoraPlayer: pause"}));
        if (mRtcEngine == null) return;
        mRtcEngine.muteAllRemoteAudioStreams(true);
        mRtcEngine.muteAllRemoteVideoStreams(true);
        mPausePositionMs = getElapsedMs();
        mIsPlaying = false;
    }

    /**
     * The timeout is cancelled before the null check so it is removed even without an engine. The
     * engine and the attached SurfaceView are kept, so prepareAsync can join again.
     */
    @Override
    public void stop() {
        Logger.logI(Logger.insertLocation("xyz.doikki.norvovia.AgoraPlayer.stop:236", new Object[]{"AgoraPlayer: stop"}));
        mHandler.removeCallbacks(mNoUserTimeout);
        if (mRtcEngine == null) return;
        mRtcEngine.leaveChannel();
        mIsPlaying = false;
        mJoined = false;
    }

    @Override
    public void prepareAsync() {
        Logger.logI(Logger.insertLocation("xyz.doikki.norvovia.AgoraPlayer.prepareAsync:245",
                new Object[]{"AgoraPlayer: prepareAsync"}));
        if (mRtcEngine == null) {
            Logger.logW(Logger.insertLocation("xyz.doikki.norvovia.AgoraPlayer.prepareAsync:247",
                    new Object[]{"AgoraPlayer: prepareAsync but engine is null"}));
            return;
        }

        // 从 mSource.url 提取频道名和可选参数
        // URL 格式: rte://<app_id>/<channel>?token=<t>&uid=<u>&is_string_uid=<b>
        String url = mSource.url;
        String appId = extractAppId();
        String channel = url.substring(6); // 去掉 rte://
        // 去掉 app_id 部分 (到第一个 / 为止)
        int firstSlash = channel.indexOf('/');
        // When there is no slash, or it is the first character, the whole remainder is kept as the
        // channel.
        if (firstSlash > 0) {
            channel = channel.substring(firstSlash + 1);
        }
        // 去掉 query 参数部分 (到第一个 ? 为止)
        int qMark = channel.indexOf('?');
        // Without a query part, or with '?' at index 0, the channel is left as is.
        if (qMark > 0) {
            channel = channel.substring(0, qMark);
        }

        // 从 URL 参数中提取 token / uid / is_string_uid
        String token = getQueryParam(url, "token");
        String uid = getQueryParam(url, "uid");
        // is_string_uid is only logged; it does not change how the join is made.
        String strUid = getQueryParam(url, "is_string_uid");
        // A missing uid is sent as the account name "0".
        if (uid.isEmpty()) uid = "0";

        // 一行日志展示所有 join 参数，token 只记录长度
        String tokenDisplay = token.isEmpty() ? "(empty)"
                : "(" + token.length() + " chars)";
        // The return value is only logged; whether the join worked arrives later through
        // onJoinChannelSuccess, onError or onConnectionStateChanged.
        int ret = mRtcEngine.joinChannelWithUserAccount(token, channel, uid);
        Logger.logI(Logger.insertLocation("xyz.doikki.norvovia.AgoraPlayer.prepareAsync:265",
                new Object[]{"AgoraPlayer: joinChannelWithUserAccount appId=" + appId + " channel=" + channel +
                " uid=" + uid + " strUid=" + (strUid.isEmpty() ? "0" : strUid) +
                " token=" + tokenDisplay + (ret == 0 ? " (OK)" : " (FAILED)")}));
    }

    /**
     * Same as stop: the channel is left but the engine and view remain for reuse.
     */
    @Override
    public void reset() {
        stop();
    }

    @Override
    public void release() {
        Logger.logI(Logger.insertLocation("xyz.doikki.norvovia.AgoraPlayer.release:290",
                new Object[]{"AgoraPlayer: release"}));
        // Cancelling first keeps a pending timeout from firing after the engine is gone.
        mHandler.removeCallbacks(mNoUserTimeout);
        // The view is removed only if it was attached. The channel is left and the engine is
        // destroyed.
        if (mRenderView != null && mRenderView.getParent() != null && mPlayerView != null) {
            mPlayerView.removeView(mRenderView);
        }
        if (mRtcEngine != null) {
            mRtcEngine.leaveChannel();
            // After destroy the field is cleared, so start, pause, stop and prepareAsync become
            // no-ops until initPlayer creates a new engine.
            RtcEngine.destroy();
            mRtcEngine = null;
        }
        // A view attach still queued by setupRemoteVideo reads this field when it runs, so
        // clearing it stops a late add after release.
        mRenderView = null;
        mIsPlaying = false;
        mJoined = false;
        Logger.logI(Logger.insertLocation("xyz.doikki.norvovia.AgoraPlayer.release:304",
                new Object[]{"AgoraPlayer: released"}));
    }

    @Override
    public boolean isPlaying() {
        return mIsPlaying;
    }

    @Override
    public void seekTo(long time) {
    }

    /**
     * Returns 0 before the first frame, the frozen value while not playing, and otherwise live
     * elapsed time; e.g. first frame at T and a call at T+12000 while playing gives 12000.
     */
    @Override
    public long getCurrentPosition() {
        if (mStartTimeMs == 0) return 0;
        if (!mIsPlaying) {
            return mPausePositionMs;
        }
        return getElapsedMs();
    }

    @Override
    public long getDuration() {
        return 0; // 直播流无固定时长
    }

    @Override
    public void setSurface(Surface surface) {
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
    }

    @Override
    public void setVolume(float v1, float v2) {
    }

    @Override
    public void setLooping(boolean isLooping) {
    }

    @Override
    public void setOptions() {
    }

    @Override
    public void setSpeed(float speed) {
    }

    @Override
    public float getSpeed() {
        return 1;
    }

    @Override
    public long getTcpSpeed() {
        return 0; // Agora SDK 不直接暴露此指标
    }

    @Override
    public int getBufferedPercentage() {
        return 100; // 直播流总是就绪的
    }

    @Override
    public boolean hasVideo() {
        return true; // 始终是视频流
    }

    private String extractAppId() {
        // URL 格式: rte://<app_id>/<channel>?token=xxx
        String url = mSource.url;
        if (url != null && url.startsWith("rte://")) {
            String rest = url.substring(6);
            int firstSlash = rest.indexOf('/');
            if (firstSlash > 0) {
                return rest.substring(0, firstSlash);
            }
        }
        return "";
    }

    /**
     * Used only to make log lines readable; codes without a case fall back to "CODE_" plus the
     * number.
     */
    private static String describeError(int err) {
        switch (err) {
            case 0:
                return "OK";
            case 110:
                return "ADM_START_RECORDING";
            case 101:
                return "INVALID_APP_ID";
            case 4099:
                return "INVALID_TOKEN";
            default:
                return "CODE_" + err;
        }
    }

    /**
     * Meaningful only after onFirstRemoteVideoDecoded has set mStartTimeMs; callers guard on that.
     */
    private long getElapsedMs() {
        return System.currentTimeMillis() - mStartTimeMs;
    }

    /** 从 URL query string 中提取指定参数值 */
    private static String getQueryParam(String url, String key) {
        String search = key + "=";
        int idx = url.indexOf(search);
        // A match counts only when preceded by '?' or '&'. For "?token=t1&is_string_uid=1&uid=42"
        // and key "uid", the first hit sits inside "is_string_uid=" after '_', so the search moves
        // on and finds "&uid=", giving "42".
        while (idx > 0 && url.charAt(idx - 1) != '?' && url.charAt(idx - 1) != '&') {
            idx = url.indexOf(search, idx + 1);
        }
        // A key that is absent yields "", which prepareAsync treats as missing; values are
        // returned raw, without URL decoding.
        if (idx < 0) return "";
        int start = idx + search.length();
        // The value runs to the next '&', or to the end of the url when none follows.
        int end = url.indexOf('&', start);
        if (end > 0) return url.substring(start, end);
        return url.substring(start);
    }

    /**
     * Runs on the main looper because it is posted through mHandler; reports error -2 once per
     * armed timeout.
     */
    private void onNoUserTimeout() {
        Logger.logE(Logger.insertLocation("xyz.doikki.norvovia.AgoraPlayer.onNoUserTimeout:43",
                new Object[]{"AgoraPlayer: onNoUserTimeout - no remote user joined within " + NO_USER_TIMEOUT_MS / 1000 + "s"}));
        if (mPlayerEventListener != null) {
            mPlayerEventListener.onError(-2, "stream not found: no publisher in channel");
        }
    }

    /**
     * Attaches the render view and binds the given remote uid to it. The attach is posted to
     * mPlayerView, while the engine binding happens right away in the calling thread.
     */
    private void setupRemoteVideo(int uid) {
        Logger.logI(Logger.insertLocation("xyz.doikki.norvovia.AgoraPlayer.setupRemoteVideo:195",
                new Object[]{"AgoraPlayer: setupRemoteVideo uid=" + uid +
                " mPlayerView=" + (mPlayerView != null)}));
        // 把 RenderView 添加到 mPlayerView 的最底层
        if (mRenderView != null && mPlayerView != null) {
            mPlayerView.post(() -> {
                // The parent check keeps a second joining user from adding the view twice. Index 0
                // places it beneath mPlayerView's other children, and the background is cleared so
                // the video shows through.
                if (mRenderView != null && mRenderView.getParent() == null) {
                    mPlayerView.setBackgroundColor(0);
                    mPlayerView.setPlayerContainerTransparent();
                    mPlayerView.addView(mRenderView, 0);
                    Logger.logI(Logger.insertLocation("xyz.doikki.norvovia.AgoraPlayer.lambda$setupRemoteVideo$0:203",
                            new Object[]{"AgoraPlayer: SurfaceView added to NorvoViaView"}));
                }
            });
        }
        if (mRtcEngine != null && mRenderView != null) {
            VideoCanvas canvas = new VideoCanvas(mRenderView, 1, uid);
            mRtcEngine.setupRemoteVideo(canvas);
            Logger.logI(Logger.insertLocation("xyz.doikki.norvovia.AgoraPlayer.setupRemoteVideo:210",
                    new Object[]{"AgoraPlayer: setupRemoteVideo done for uid=" + uid}));
        }
    }
}
