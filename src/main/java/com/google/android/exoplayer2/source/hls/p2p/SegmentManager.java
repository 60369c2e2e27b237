/*
 * Keeps a table of HLS segments that belongs to one task thread, holding at most ten and ordered
 * by sequence number. Segments are created from local segment info or from peers' broadcasts.
 * Download lifecycle callbacks (started, failed, closed) fire a SegmentEvent to every registered
 * Handler and then send the local loaded and loading sequence lists to every peer connection.
 * Incoming peer broadcasts record which peer holds or is loading each segment, create segments
 * that are missing, and hand new ones to the download dispatcher. Completed downloads are counted
 * separately for HTTP and P2P and reported through the stat callback. Init must run before the
 * first peer broadcast, and Release clears the table and releases each segment.
 */
package com.google.android.exoplayer2.source.hls.p2p;

import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.hls.p2p.destroy.IAutoDestroyable;
import com.google.android.exoplayer2.source.hls.p2p.task.AttachTaskThread;
import com.google.android.exoplayer2.source.hls.p2p.task.InCurrentThread;
import com.google.android.exoplayer2.source.hls.p2p.task.InjectCurrentTaskThread;
import com.google.android.exoplayer2.source.hls.p2p.task.PostTask;
import com.google.android.exoplayer2.source.hls.p2p.task.TaskThread;
import com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection;
import com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnectionManager;
import com.google.android.exoplayer2.source.hls.p2p.webrtc.SegmentBroadcastMessage;
import com.google.android.exoplayer2.source.hls.p2p.xlabels.XTEST_LABEL_MANAGER;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.json.JSONObject;

@AttachTaskThread
public class SegmentManager {
    /**
     * TrimOldSegments enforces this cap right after each insertion by dropping the lowest sequence
     * numbers.
     */
    private static final int MAX_SEGMENT_COUNT = 10;
    private static final long STAT_LOG_INTERVAL_MS = 60 * 1000;

    /**
     * If injection leaves this null, the constructor builds a TaskThread over the constructing
     * thread's Looper, so the manager belongs to that thread.
     */
    @InjectCurrentTaskThread
    private TaskThread taskThread_;
    /**
     * Keyed by sequence number, so the first entry is always the oldest segment and is the one
     * that trimming removes.
     */
    private final TreeMap<Long, Segment> segments_;
    private final List<Handler> handlers_;
    private SegmentDownloadDispatcher segmentDownloadDispatcher_;
    private boolean released_;
    /**
     * These four counters change only in OnSegmentDownloadClosed, and only for segments that
     * reached COMPLETED.
     */
    private long p2PSegmentCount_;
    private long httpSegmentCount_;
    private long p2pDownloadedBytes_;
    private long httpDownloadedBytes_;
    private HlsP2PEngine.StatCallback statCallback_;
    private long lastStatLogTimeMs_;
    private boolean autoDestroyCalled;
    private boolean autoDestroyed;
    private PeerConnectionManager peerConnectionManager_;

    public SegmentManager(PeerConnectionManager peerConnectionManager) {
        // Bind to the task thread of the creating looper when none was injected
        if(taskThread_ == null) {
            taskThread_ = new TaskThread(Looper.myLooper());
        }
        lastStatLogTimeMs_ = SystemClock.elapsedRealtime();
        segments_ = new TreeMap<>();
        handlers_ = new ArrayList<>();
        peerConnectionManager_ = peerConnectionManager;
    }

    /**
     * Gives a two-decimal percentage in US format, so 3 of 8 gives "37.50%". A zero total returns
     * "0.00%" instead of the NaN that dividing 0.0 by 0 would print.
     */
    private static String FormatRatio(long value, long totalValue) {
        if(totalValue == 0) {
            return "0.00%";
        }

        return String.format(Locale.US, "%.2f%%", value * 100.0 / totalValue);
    }

    @InCurrentThread
    private void NotifySegmentEvent(Segment segment, SegmentEvent event) {
        taskThread_.AssertInCurrentThread();

        //必须复制一个handlers列表，因为回调中可能修改handles列表这会携程ConcurrentModifyException
        List<Handler> handlers = new ArrayList<>(handlers_);
        for(Handler handler : handlers) {
            handler.OnSegmentEvent(segment, event);
        }
    }

    private void NotifyTrimmedStat(long totalCount) {
        if(statCallback_ == null) {
            return;
        }

        statCallback_.onStat(BuildTrimmedStatJson(totalCount));
    }

    /**
     * If any put throws, the error is logged and the partly filled JSON is still returned.
     */
    private String BuildTrimmedStatJson(long totalCount) {
        JSONObject json = new JSONObject();
        try {
            json.put("totalCount", totalCount);
            json.put("httpCount", httpSegmentCount_);
            json.put("httpRatio", FormatRatio(httpSegmentCount_, totalCount));
            json.put("p2pCount", p2PSegmentCount_);
            json.put("p2pRatio", FormatRatio(p2PSegmentCount_, totalCount));
            json.put("httpBytes", httpDownloadedBytes_);
            json.put("p2pBytes", p2pDownloadedBytes_);
        } catch (Exception e) {
            Logger.logE(Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.SegmentManager.BuildTrimmedStatJson:300",
                    Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.SegmentManager.BuildTrimmedStatJson:300",
                    new Object[]{"segments stats json failed", "error:" + e.getMessage()})));
        }

        return json.toString();
    }

    @InCurrentThread
    private void TrimOldSegments() {
        taskThread_.AssertInCurrentThread();

        // Normally this removes at most one entry, because it runs after every single insertion.
        // For example, 11 entries with seqs 5 to 15 lose seq 5.
        while(segments_.size() > MAX_SEGMENT_COUNT) {
            if(segments_.pollFirstEntry() == null) {
                break;
            }
        }
    }

    @PostTask
    public void BroadcastSegments() {
        if(taskThread_ == null)
            return;

        if(!taskThread_.IsCurrentThread()) {
            taskThread_.PostTask("com.google.android.exoplayer2.source.hls.p2p.SegmentManager.BroadcastSegments",
                    this::BroadcastSegments);
            return;
        }

        TaskThread taskThreadCopy = taskThread_;
        if(taskThreadCopy == null)
            return;

        if(!taskThreadCopy.IsCurrentThread()) {
            taskThread_.PostTask("com.google.android.exoplayer2.source.hls.p2p.SegmentManager.BroadcastSegments",
                    this::BroadcastSegments);
            return;
        }

        SegmentBroadcastMessage segmentBroadcastMessage = new SegmentBroadcastMessage();

        for(Segment segment : segments_.values()) {
            if(segment.IsDownloadFromHttp() && segment.GetState() == Segment.State.DOWNLOADING) {
                segmentBroadcastMessage.loadingSegments.add(segment.GetSegmentSeq());
            }

            if(segment.GetState() == Segment.State.COMPLETED) {
                segmentBroadcastMessage.loadedSegments.add(segment.GetSegmentSeq());
            }
        }

        for(PeerConnection peerConnection : peerConnectionManager_.GetPeerConnections().values()) {
            // Each peer receives the message with segmentInfos emptied, so only the two sequence
            // lists are carried.
            segmentBroadcastMessage.segmentInfos.clear();
            peerConnection.SendMessage(segmentBroadcastMessage);
        }

        Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.ON_SEGMENTS_BROADCAST)
                .logI(HlsP2PLogger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.SegmentManager.BroadcastSegments:263",
                HlsP2PLogger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.SegmentManager.BroadcastSegments:263",
                new Object[]{"loadedSegments:" + segmentBroadcastMessage.loadedSegments,
                "loadingSegments:" + segmentBroadcastMessage.loadingSegments})));
    }

    /**
     * Callbacks run on the task thread. A handler may add or remove handlers while an event is
     * being sent, because dispatch iterates over a copy of the list.
     */
    public interface Handler {
        void OnSegmentEvent(Segment segment, SegmentEvent event);
    }

    /**
     * NEW comes only from CreateSegment and never from discover segments. START_DOWNLOAD,
     * DOWNLOAD_FAILED and DOWNLOAD_SUCCESSS come from the matching download callbacks, and success
     * is sent only for COMPLETED segments.
     */
    public  enum SegmentEvent{
        NEW,
        START_DOWNLOAD,
        DOWNLOAD_SUCCESSS,
        DOWNLOAD_FAILED
    }

    @InCurrentThread
    public void AddHandler(Handler handler) {
        taskThread_.AssertInCurrentThread();

        handlers_.add(handler);
    }

    /**
     * Synchronized, so any thread may call it. Only the first call passes the guard and forwards
     * to the task thread's AutoDestroy, and every later call returns at once.
     */
    public synchronized void AutoDestroy() {
        if(autoDestroyCalled)
            return;

        autoDestroyCalled = true;

        if(autoDestroyed) {
            IAutoDestroyable taskThreadCopy = taskThread_;
            if(taskThreadCopy != null) {
                taskThreadCopy.AutoDestroy();
            }

            return;
        }

        autoDestroyed = true;

        IAutoDestroyable taskThreadCopy = taskThread_;
        if(taskThreadCopy != null) {
            taskThreadCopy.AutoDestroy();
        }

        taskThreadCopy = taskThread_;
        if(taskThreadCopy != null) {
            taskThreadCopy.AutoDestroy();
        }
    }

    /**
     * Does not check the thread. With 3 HTTP and 1 P2P it returns "httpCount:3(75.00%)
     * p2pCount:1(25.00%)".
     */
    public String BuildTrimmedStatString() {
        long totalCount = p2PSegmentCount_ + httpSegmentCount_;

        return new StringBuilder()
            .append("httpCount:")
                .append(httpSegmentCount_)
                .append("(")
                .append(FormatRatio(httpSegmentCount_, totalCount))
                .append(") ")

            .append("p2pCount:")
                .append(p2PSegmentCount_)
                .append("(")
                .append(FormatRatio(p2PSegmentCount_, totalCount))
                .append(")")

                .toString();
    }

    //segmentInfo也许还没有到
    @InCurrentThread
    public Segment CreateDiscoverSegment(long segmentSeq) {
        // Makes a segment known only by its sequence number, with no info and no NEW event, and
        // returns an existing one unchanged. Trimming follows insertion, so a seq lower than the
        // ten kept ones is dropped at once, and the returned segment is then absent from the
        // table.
        taskThread_.AssertInCurrentThread();

        Segment segment = segments_.get(segmentSeq);
        if (segment == null) {
            segment = new Segment(this, segmentSeq);
            segments_.put(segmentSeq, segment);
            TrimOldSegments();

            Logger.logSI("create_dis_segment", 1);
        }

        return segment;
    }

    @InCurrentThread
    public Segment CreateSegment(Segment.SegmentInfo segmentInfo) {
        // An existing segment only gets its info replaced, with no event. A new one fires NEW
        // before trimming, so handlers see it even if it is trimmed right after.
        taskThread_.AssertInCurrentThread();

        Segment segment = segments_.get(segmentInfo.seq);
        if (segment == null) {
            segment = new Segment(this, segmentInfo);
            segments_.put(segmentInfo.seq, segment);
            NotifySegmentEvent(segment, SegmentEvent.NEW);
            TrimOldSegments();

            Logger.logSI("create_seg", 1);
        }
        else {
            segment.SetSegmentInfo(segmentInfo);
        }

        return segment;
    }

    @InCurrentThread
    public Segment FindSegment(long segmentSeq) {
        // Returns null for a sequence that was never created or has already been trimmed.
        taskThread_.AssertInCurrentThread();

        return segments_.get(segmentSeq);
    }

    @InCurrentThread
    public Segment.SegmentInfo FindSegmentInfo(long seq, List<Segment.SegmentInfo> segmentInfos) {
        // Does a linear scan and returns the first info whose seq matches, or null when none does.
        taskThread_.AssertInCurrentThread();

        for(Segment.SegmentInfo segmentInfo : segmentInfos) {
            if(segmentInfo.seq == seq) {
                return segmentInfo;
            }
        }
        return null;
    }

    @InCurrentThread
    public long GetHttpDownloadedBytes() {
        taskThread_.AssertInCurrentThread();

        return httpDownloadedBytes_;
    }

    @InCurrentThread
    public List<Segment.SegmentInfo> GetNotExistRemoteSegmentInfosByPeerId(String peerId) {
        // Gathers, in ascending seq order, the info of segments with no entry for this peer in
        // their remote segments map. Discover segments that still lack info are skipped.
        taskThread_.AssertInCurrentThread();

        List<Segment.SegmentInfo> segmentInfos = new LinkedList<>();
        for(Segment segment : segments_.values()) {
            if(!segment.GetRemoteSegments().containsKey(peerId)
                    && segment.segmentInfo_ != null
            ) {
                segmentInfos.add(segment.segmentInfo_);
            }
        }

        return segmentInfos;
    }

    @InCurrentThread
    public long GetP2pDownloadedBytes() {
        taskThread_.AssertInCurrentThread();

        return p2pDownloadedBytes_;
    }

    @InCurrentThread
    public void Init(SegmentDownloadDispatcher segmentDownloadDispatcher) {
        // OnSegmentsBroadcast calls the dispatcher without a null check, so this must run first.
        taskThread_.AssertInCurrentThread();

        segmentDownloadDispatcher_ = segmentDownloadDispatcher;
    }

    @InCurrentThread
    public void OnSegmentDownloadClosed(Segment segment) {
        // The order is: fire the success event, broadcast, then update the stats.
        // BroadcastSegments runs inline here because the call is already on the task thread. A
        // null segment still triggers a broadcast but changes no counter.
        taskThread_.AssertInCurrentThread();

        if(segment != null) {
            if(segment.GetState() == Segment.State.COMPLETED ) {
                NotifySegmentEvent(segment, SegmentEvent.DOWNLOAD_SUCCESSS);
            }
        }

        BroadcastSegments();

        if(segment != null && segment.GetState() == Segment.State.COMPLETED) {
            if(segment.IsDownloadFromHttp()) {
                ++httpSegmentCount_;
                httpDownloadedBytes_ += segment.GetDataSize();
            }
            else {
                ++p2PSegmentCount_;
                p2pDownloadedBytes_ += segment.GetDataSize();
            }

            // The reported total is the sum of both counters after the increment, so the first
            // completed segment reports 1.
            NotifyTrimmedStat(httpSegmentCount_ + p2PSegmentCount_);
        }
    }

    @InCurrentThread
    public void OnSegmentDownloadFailed(long seq) {
        // Even an unknown seq still leads to a broadcast, so peers get the current lists after
        // every failure.
        taskThread_.AssertInCurrentThread();

        Logger.logE(Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.SegmentManager.OnSegmentDownloadFailed:123",
                Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.SegmentManager.OnSegmentDownloadFailed:123",
                new Object[]{"segment:" + seq, "download failed"})));

        Logger.logSI("seg_down_f", 1);

        Segment segment = segments_.get(seq);
        if(segment != null) {
            // Hands WriteData a null buffer of zero length with false before the handlers hear
            // DOWNLOAD_FAILED.
            segment.WriteData(null, 0, false);
            NotifySegmentEvent(segment, SegmentEvent.DOWNLOAD_FAILED);
        }

        BroadcastSegments();
    }

    @InCurrentThread
    public void OnSegmentDownloadStarted(long seq, boolean broadcastSegments) {
        // Handlers are told only when the seq is in the table, and broadcasting is left to the
        // caller's flag.
        taskThread_.AssertInCurrentThread();

        Segment segment = segments_.get(seq);
        if(segment != null) {
            NotifySegmentEvent(segment, SegmentEvent.START_DOWNLOAD);
        }

        if(broadcastSegments) {
            BroadcastSegments();
        }
    }

    @PostTask
    public void OnSegmentsBroadcast(String peerId, SegmentBroadcastMessage segmentBroadcastMessage) {
        if(taskThread_ == null)
            return;

        if(!taskThread_.IsCurrentThread()) {
            taskThread_.PostTask("com.google.android.exoplayer2.source.hls.p2p.SegmentManager.OnSegmentsBroadcast",
                    () -> OnSegmentsBroadcast(peerId, segmentBroadcastMessage));
            return;
        }

        TaskThread taskThreadCopy = taskThread_;
        if(taskThreadCopy == null)
            return;

        if(!taskThreadCopy.IsCurrentThread()) {
            taskThread_.PostTask("com.google.android.exoplayer2.source.hls.p2p.SegmentManager.OnSegmentsBroadcast",
                    () -> OnSegmentsBroadcast(peerId, segmentBroadcastMessage));
            return;
        }

        Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.SEGMENTS_BROADCAST)
                .logI(HlsP2PLogger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.SegmentManager.OnSegmentsBroadcast:182",
                HlsP2PLogger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.SegmentManager.OnSegmentsBroadcast:182",
                new Object[]{"peerId:" + peerId,
                "loadedSegments:" + segmentBroadcastMessage.loadedSegments,
                "loadingSegments:" + segmentBroadcastMessage.loadingSegments,
                "segmentInfos:" + Utils.DumpSegmentInfos(segmentBroadcastMessage.segmentInfos)})));

        List<Segment> newSegments = new LinkedList<>();

        for(Long seq : segmentBroadcastMessage.loadedSegments) {
            Segment segment = segments_.get(seq);
            if(segment == null) {
                Segment.SegmentInfo segmentInfo = FindSegmentInfo(seq, segmentBroadcastMessage.segmentInfos);
                if(segmentInfo != null) {
                    segment = CreateSegment(segmentInfo);

                    Logger.logI(Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.SegmentManager.OnSegmentsBroadcast:194",
                            Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.SegmentManager.OnSegmentsBroadcast:194",
                            new Object[]{"create segment:" + segment.segmentSeq_, "from segmentBroadcastMessage"})));

                    newSegments.add(segment);
                }
            }

            if(segment != null) {
                segment.SetRemoteSegment(peerId, true);
            }
            else {
                // With neither a local segment nor matching info in the message, a bare discover
                // segment is made, and this peer is not recorded on it during this call.
                CreateDiscoverSegment(seq);
            }
        }

        for(Long seq : segmentBroadcastMessage.loadingSegments) {
            Segment segment = segments_.get(seq);
            if(segment == null) {
                Segment.SegmentInfo segmentInfo = FindSegmentInfo(seq, segmentBroadcastMessage.segmentInfos);
                if(segmentInfo != null) {
                    segment = CreateSegment(segmentInfo);

                    Logger.logI(Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.SegmentManager.OnSegmentsBroadcast:211",
                            Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.SegmentManager.OnSegmentsBroadcast:211",
                            new Object[]{"create segment:" + segment.segmentSeq_, "from segmentBroadcastMessage"})));

                    newSegments.add(segment);
                }
            }

            if(segment != null) {
                segment.SetRemoteSegment(peerId, false);
            }
            else {
                CreateDiscoverSegment(seq);
            }
        }

        if(!newSegments.isEmpty()) {
            segmentDownloadDispatcher_.DispatchBroadcastMessageSegment(newSegments);
        }

        // Runs after every broadcast, even when the broadcast created no new segments.
        segmentDownloadDispatcher_.DispatchPendingSegments();
    }

    @InCurrentThread
    public void Release() {
        // AutoDestroy is forwarded on every call, but segment teardown happens only once, guarded
        // by released_.
        taskThread_.AssertInCurrentThread();

        taskThread_.AutoDestroy();

        if(!released_) {
            released_ = true;

            // The values are copied before clearing, so the table is already empty while each
            // segment's Release runs.
            List<Segment> values = new ArrayList<>(segments_.values());
            segments_.clear();

            peerConnectionManager_ = null;

            for(Segment segment : values) {
                segment.Release();
            }
        }
    }

    @InCurrentThread
    public void RemoveHandler(Handler handler) {
        taskThread_.AssertInCurrentThread();

        // Removes the first equal entry. If this runs during a dispatch, the removed handler still
        // gets the event in progress, because dispatch iterates over a copy.
        handlers_.remove(handler);
    }

    @InCurrentThread
    public void SetStatCallback(HlsP2PEngine.StatCallback statCallback) {
        // Passing null turns off stat reporting in NotifyTrimmedStat.
        taskThread_.AssertInCurrentThread();

        statCallback_ = statCallback;
    }
}
