/*
 * Decides for each dispatched segment whether it is fetched over HTTP or from a P2P peer. It
 * writes the choice into the segment's window field and appends short reason codes. CalcWindow
 * first runs IsHttpWindow, which forces HTTP for the first three segments this instance sees, for
 * segments close to the playback position, or when the selector reports a direct-HTTP hit.
 * Otherwise it asks the selector for a peer connection. With no peer, segments still loading from
 * remote peers or lacking segment info in the SegmentManager keep their window, and the rest may
 * be switched from DISPATCH to HTTP at a configured random percentage.
 */
package com.google.android.exoplayer2.source.hls.p2p;

import com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection;
import com.google.android.exoplayer2.source.hls.p2p.xlabels.XTEST_LABEL_MANAGER;

import java.util.Collection;
import java.util.Random;

public class SegmentWindowCalcer {

    /**
     * Makes the direct-HTTP decision and picks a P2P peer; its reason text is copied into the
     * segment only when no peer is found and no other rule claims the segment.
     */
    private P2PSegmentDownlaoderSelector p2PSegmentDownlaoderSelector_;

    /**
     * Looked up by segment sequence number to tell loading and discover segments apart.
     */
    private SegmentManager segmentManager_;

    /**
     * Counts IsHttpWindow calls over the life of this instance and is never reset, so only the
     * first three calls take the startup HTTP path.
     */
    private int segmentIndex_ = 0;

    /**
     * 10 seconds in microseconds, the same unit as startTimeUs and playbackPositionUs.
     */
    private static final long HTTP_DISTANCE_THRESHOLD_US = 10 * 1000000;

    private static final long INITIAL_HIGH_SEGMENT_COUNT = 3;

    /**
     * Compared against a uniform draw in 0..99, so 0 never forces HTTP and 100 always does.
     */
    private final int randomHttpPercent_;

    public SegmentWindowCalcer(
            P2PSegmentDownlaoderSelector p2PSegmentDownlaoderSelector,
            SegmentManager segmentManager,
            int randomHttpPercent) {
        this.p2PSegmentDownlaoderSelector_ = p2PSegmentDownlaoderSelector;
        this.segmentManager_ = segmentManager;
        // Clamped to 0..100, so -5 becomes 0 and 150 becomes 100.
        this.randomHttpPercent_ = Math.max(0, Math.min(100, randomHttpPercent));
    }


    private SegmentWindow CalcWindowByPlaybackPosition(SegmentDownloadDispatcher.DispatchSegment segment, long playbackPositionUs) {
        // Negative when the segment starts before the playback position, which passes both checks
        // below.
        long distanceToPlayPosition = segment.startTimeUs - playbackPositionUs;
        // 距离播放点足够近(这里设置为10秒钟)，并且 不超过 2倍分片时长，使用HTTP下载
        if (distanceToPlayPosition <= HTTP_DISTANCE_THRESHOLD_US && distanceToPlayPosition <= 2 * segment.segment.segmentInfo_.duration) {
            return SegmentWindow.HTTP;
        } else {
            return SegmentWindow.DISPATCH;
        }
    }

    private boolean IsHttpWindow(SegmentDownloadDispatcher.DispatchSegment segment, long playbackPositionUs) {
        // Incremented on every call before the check, so calls 1, 2 and 3 return true with reason
        // "ih" and every later call still consumes a count.
        segmentIndex_++;
        if (segmentIndex_ <= INITIAL_HIGH_SEGMENT_COUNT) {
            // 加载启动时， 前3个分片使用HTTP，加快启动速度
            segment.AddWindowReason("ih");
            return true;
        }

        if (CalcWindowByPlaybackPosition(segment, playbackPositionUs) == SegmentWindow.HTTP) {
            // 如果优先级高于分片选择器的优先级
            segment.AddWindowReason("pd");
            return true;
        }

        // Reached only after the startup and position rules fail, so earlier true returns skip
        // this selector call.
        if (p2PSegmentDownlaoderSelector_.IsHttpDirect()) {
            // 是否命中直接选择
            segment.AddWindowReason("hd");
            return true;
        }

        return false;
    }

    private boolean IsRandomHttpWindow() {
        // The draw is 0..99 inclusive, so a percent of 30 passes for draws 0..29.
        Random random = new Random();
        return random.nextInt(100) < randomHttpPercent_;
    }

    /**
     * Sets window to HTTP or P2P, or leaves it unchanged when no peer is found and random HTTP
     * does not apply; reason codes accumulate on the segment through AddWindowReason.
     */
    public void CalcWindow(SegmentDownloadDispatcher.DispatchSegment segment, long playbackPositionUs) {
        if (IsHttpWindow(segment, playbackPositionUs)) {
            segment.window = SegmentWindow.HTTP;
            return;
        }

        // Filled by the selector with its own reason, which is used only on the final fallback
        // path.
        StringBuilder selectReason = new StringBuilder();
        PeerConnection selectPeerconnection = p2PSegmentDownlaoderSelector_.SelectP2PDownloadPeerConnection(segment, selectReason);
        if (selectPeerconnection == null) {
            Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.SEGMENT_WINDOW_CALCER_LOGS)
                    .logI(HlsP2PLogger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.SegmentWindowCalcer.CalcWindow:89",
                    HlsP2PLogger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.SegmentWindowCalcer.CalcWindow:89",
                    new Object[]{"segment:" + segment.segment.segmentSeq_, "select p2p downlaoder is null"})));
            // Loading is checked before discover, so a segment that is both gets only "rl";
            // neither branch changes window or adds the selector's reason.
            if (IsLoadingSegment(segment)) {
                segment.AddWindowReason("rl");
                // 如果是重复加载，则不请求
                // TODO: 高播放点的重复加载，放flag字段是否安全
                Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.SEGMENT_WINDOW_CALCER_LOGS)
                        .logI(HlsP2PLogger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.SegmentWindowCalcer.CalcWindow:93",
                        HlsP2PLogger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.SegmentWindowCalcer.CalcWindow:93",
                        new Object[]{"segment:" + segment.segment.segmentSeq_, "is loading"})));
            } else if (IsDiscoverSegment(segment)) {
                segment.AddWindowReason("sd");
                // 探查分片不进行P2P下载
                Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.SEGMENT_WINDOW_CALCER_LOGS)
                        .logI(HlsP2PLogger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.SegmentWindowCalcer.CalcWindow:99",
                        HlsP2PLogger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.SegmentWindowCalcer.CalcWindow:99",
                        new Object[]{"segment:" + segment.segment.segmentSeq_, "is discover"})));
            } else {
                // 按照配置比例随机选择HTTP Window
                if (IsRandomHttpWindow()) {
                    Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.SEGMENT_WINDOW_CALCER_LOGS)
                            .logI(HlsP2PLogger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.SegmentWindowCalcer.CalcWindow:103",
                            HlsP2PLogger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.SegmentWindowCalcer.CalcWindow:103",
                            new Object[]{"segment:" + segment.segment.segmentSeq_, "IsRandomHttpWindow"})));
                    // Forced HTTP only replaces a DISPATCH window; any other current value falls
                    // through and just records the selector's reason.
                    if (segment.window == SegmentWindow.DISPATCH) {
                        Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.SEGMENT_WINDOW_CALCER_LOGS)
                                .logI(HlsP2PLogger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.SegmentWindowCalcer.CalcWindow:105",
                                HlsP2PLogger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.SegmentWindowCalcer.CalcWindow:105",
                                new Object[]{"segment:" + segment.segment.segmentSeq_, "force HTTP Window"})));
                        segment.window = SegmentWindow.HTTP;
                        segment.AddWindowReason("rh");
                        Logger.logSI("force_http", 1);
                        return;
                    }
                }
                // Also reached when the random draw succeeded but window was not DISPATCH.
                segment.AddWindowReason(selectReason.toString());
            }
        } else {
            Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.SEGMENT_WINDOW_CALCER_LOGS)
                    .logI(HlsP2PLogger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.SegmentWindowCalcer.CalcWindow:114",
                    HlsP2PLogger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.SegmentWindowCalcer.CalcWindow:114",
                    new Object[]{"segment:" + segment.segment.segmentSeq_, "use P2P Window"})));
            // The chosen connection is stored on the segment together with the P2P window.
            segment.window = SegmentWindow.P2P;
            segment.p2pPeerConnection = selectPeerconnection;
            segment.AddWindowReason("pa");
            Logger.logSI("dispatch_p2p", 1);
        }

    }

    public boolean IsDiscoverSegment(SegmentDownloadDispatcher.DispatchSegment segment) {
        // An unknown sequence number returns false, so unknown segments count as not discover.
        Segment s = segmentManager_.FindSegment(segment.segment.segmentSeq_);
        if (s == null) {
            return false;
        }

        // True only for a known segment whose segmentInfo_ is still null.
        return s.segmentInfo_ == null;
    }

    public boolean IsLoadingSegment(SegmentDownloadDispatcher.DispatchSegment segment) {
        Segment s = segmentManager_.FindSegment(segment.segment.segmentSeq_);

        if (s == null) {
            return false;
        }

        // Any remote segment that has not completed marks the segment as loading; an empty map
        // returns false.
        Collection<Segment.RemoteSegment> remoteSegmentCollection = s.GetRemoteSegments().values();

        for (Segment.RemoteSegment remoteSegment :
                remoteSegmentCollection) {
            if (!remoteSegment.isCompleted) {
                return true;
            }
        }
        return false;
    }


}
