/*
 * Chooses which connected peer should serve a segment over P2P, or reports why none can.
 * SelectP2PDownloadPeerConnection is the entry point: it clears the reject-reason buffer, checks
 * the dispatcher's P2P downloader count against the configured cap, looks the segment up in the
 * SegmentManager and, if remote copies exist, hands over to SelectBestP2PDownloadPeerConnection.
 * That method keeps only peers that hold a completed copy, are found in the PeerConnectionManager
 * and can download. SelectBestCandidatePeer then scores each remaining peer with CalcPeerWeight
 * and draws one at random in proportion to its weight. The selection methods assert that they run
 * on the thread whose Looper was current at construction.
 */
package com.google.android.exoplayer2.source.hls.p2p;

import android.os.Looper;

import com.google.android.exoplayer2.source.hls.p2p.task.AttachTaskThread;
import com.google.android.exoplayer2.source.hls.p2p.task.InCurrentThread;
import com.google.android.exoplayer2.source.hls.p2p.task.TaskThread;
import com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection;
import com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnectionManager;
import com.google.android.exoplayer2.source.hls.p2p.xlabels.XTEST_LABEL_MANAGER;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import zendelin.ZendeLin;

@AttachTaskThread
public class P2PSegmentDownlaoderSelector
{
    ZendeLin config_;
    SegmentDownloadDispatcher dispatcher_;
    PeerConnectionManager peerConnectionManager_;
    SegmentManager segmentManager_;
    /**
     * Shared by every weighted draw; its sequence decides which peer wins when several have
     * positive weight.
     */
    Random random_;
    public P2PSegmentDownlaoderSelector(ZendeLin config, SegmentDownloadDispatcher dispatcher, PeerConnectionManager peerConnectionManager, SegmentManager segmentManager){
        {
            if (taskThread_ == null)
            {
                this.taskThread_ = new TaskThread(Looper.myLooper());
            }

        }

        {
            if (taskThread_ == null)
            {
                this.taskThread_ = new TaskThread(Looper.myLooper());
            }

        }

        random_ = new Random();
        this.config_ = config;
        this.dispatcher_ = dispatcher;
        this.peerConnectionManager_ = peerConnectionManager;
        this.segmentManager_= segmentManager;
    }

    @InCurrentThread
    private double CalcRttScore(PeerConnectionStat stat){
        taskThread_.AssertInCurrentThread();
        taskThread_.AssertInCurrentThread();
        long rtt = stat.GetAverageRttMs();

        // A non-positive average means no round trip has been measured yet, so the peer gets a
        // neutral 0.5 rather than the 1.0 that a zero delay would give.
        if(rtt <= 0){
            return 0.5;
        }
        // Falls linearly by 0.1 per 100 ms: 300 ms gives 0.7, and anything past 950 ms is held at
        // the 0.05 floor (1200 ms would give -0.2).
        return Utils.Clamp(1 - rtt / 1000.0, 0.05, 1.0);

    }
    @InCurrentThread
    private double CalcBandwidthScore(PeerConnectionStat stat, double maxBandwidth){
        taskThread_.AssertInCurrentThread();
        taskThread_.AssertInCurrentThread();
        long bandwidth = stat.GetDownloadBandwidth();
        // maxBandwidth is the largest bandwidth among the candidates; zero means no candidate has
        // a measured rate, so new peers get 0.5 and known ones 0.2, which ranks untested peers
        // above tested ones.
        if(maxBandwidth <= 0){
            if(stat.IsNewPeer()){
                return 0.5;
            }
            return 0.2;
        }
        // Bandwidth is first raised to at least 10% of the maximum (and at least 1), then divided
        // by it: with a maximum of 1000, a peer at 50 or at 0 scores 0.1 and one at 800 scores
        // 0.8, so slow peers keep some chance.
        return Utils.Clamp(Math.max(bandwidth, Math.max(1, 0.1 * maxBandwidth)) / maxBandwidth, 0.05, 1.0);
    }

    @InCurrentThread
    private double CalcPeerWeight(PeerConnection peer, double maxBandwidth){
        taskThread_.AssertInCurrentThread();
        taskThread_.AssertInCurrentThread();
        PeerConnectionStat stat = peer.GetStat();
        // A peer with no stats gets 1, which is what the weighted sum below reaches with every
        // score at its cap and a success rate of 1, so unmeasured peers are not pushed aside.
        if(stat == null){
            return 1;
        }
        // Peers in failure cooldown drop to the 0.01 floor but can still be drawn.
        if (stat.IsInFailureCooldown()){
            return 0.01;
        }
        double bandwidthScore = CalcBandwidthScore(stat, maxBandwidth);
        double rttScore = CalcRttScore(stat);
        double successRate = stat.GetSuccessRate();
        // Longer idle time scores higher: 30 s idle gives 0.5, 60 s or more gives 1.0, and
        // anything under 6 s stays at 0.1.
        double idleScore = Utils.Clamp(stat.GetIdleTimeMs() / 60000.0, 0.1, 1.0);
        double newPeerBonus = stat.IsNewPeer() ? 1 : 0;

        // The coefficients sum to 1.0, so the result lies between 0.01 and 1 when the success rate
        // is at most 1. For example, bandwidth 0.8, RTT 0.7, success 0.9, idle 0.5 and not new
        // gives 0.36+0.14+0.18+0.05 = 0.73.
        return Math.max(0.01, 0.45 * bandwidthScore + 0.20 * rttScore + 0.20 * successRate + 0.10 * idleScore + 0.05 * newPeerBonus);


    }
    @InCurrentThread
    public PeerConnection SelectBestCandidatePeer(List<PeerConnection> candidates){
        taskThread_.AssertInCurrentThread();
        taskThread_.AssertInCurrentThread();

        // A single candidate is returned without scoring and without using random_;
        // SelectBestP2PDownloadPeerConnection never passes an empty list.
        if(candidates.size() == 1){
            return candidates.get(0);
        }
        // The maximum is computed over all candidates first because each bandwidth score is
        // relative to it.
        double maxBandwidth = 0;
        for(PeerConnection peer :  candidates){
            PeerConnectionStat stat = peer.GetStat();
            if(stat != null && stat.GetDownloadBandwidth() > maxBandwidth){
                maxBandwidth = stat.GetDownloadBandwidth();
            }
        }
        if(XTEST_LABEL_MANAGER.IS_OPEN(XTEST_LABEL_MANAGER.Label.DUMP_PEERCONNECTION_WEIGHT))
            Logger.logI(Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.P2PSegmentDownlaoderSelector.SelectBestCandidatePeer:49", Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.P2PSegmentDownlaoderSelector.SelectBestCandidatePeer:49", new Object[]{"-----------------------------"})));
        double[] weights = new double[candidates.size()];
        double totalWeight = 0;
        for(int i = 0; i < candidates.size(); i++){
            double weight = CalcPeerWeight(candidates.get(i), maxBandwidth);
            weights[i] = weight;
            totalWeight += weight;
            if(XTEST_LABEL_MANAGER.IS_OPEN(XTEST_LABEL_MANAGER.Label.DUMP_PEERCONNECTION_WEIGHT))
                Logger.logI(Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.P2PSegmentDownlaoderSelector.SelectBestCandidatePeer:57", Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.P2PSegmentDownlaoderSelector.SelectBestCandidatePeer:57", new Object[]{"peer:" + candidates.get(i).GetPeerId(), "weight:" + weight})));

        }
        // Falls back to a uniform pick if no weight is positive.
        if(totalWeight <= 0){
            return candidates.get(random_.nextInt(candidates.size()));
        }
        // Roulette-wheel draw: r is uniform in [0, totalWeight) and the loop subtracts weights
        // until r reaches zero, so each peer wins with probability weight/totalWeight. With
        // weights 0.2, 0.5, 0.3 and r = 0.6, r becomes 0.4 and then -0.1, which selects the second
        // peer.
        double r = random_.nextDouble() * totalWeight;
        if(XTEST_LABEL_MANAGER.IS_OPEN(XTEST_LABEL_MANAGER.Label.DUMP_PEERCONNECTION_WEIGHT)) {
            Logger.logI(Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.P2PSegmentDownlaoderSelector.SelectBestCandidatePeer:67", Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.P2PSegmentDownlaoderSelector.SelectBestCandidatePeer:67", new Object[]{"totalweight:" + totalWeight})));
            Logger.logI(Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.P2PSegmentDownlaoderSelector.SelectBestCandidatePeer:68", Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.P2PSegmentDownlaoderSelector.SelectBestCandidatePeer:68", new Object[]{"randmonweight:" + r})));
        }
        for(int i = 0; i < candidates.size(); i++){
            r -= weights[i];
            if(r <= 0){
                if(XTEST_LABEL_MANAGER.IS_OPEN(XTEST_LABEL_MANAGER.Label.DUMP_PEERCONNECTION_WEIGHT))
                    Logger.logI(Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.P2PSegmentDownlaoderSelector.SelectBestCandidatePeer:74", Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.P2PSegmentDownlaoderSelector.SelectBestCandidatePeer:74", new Object[]{"selectpeer:" + candidates.get(i).GetPeerId()})));
                return candidates.get(i);
            }
        }
        // Reached only if floating-point rounding leaves r slightly above zero after the last
        // subtraction; the last peer absorbs that remainder.
        return candidates.get(candidates.size()-1);
    }


    private TaskThread taskThread_;
    private boolean autoDestroyed;
    private boolean autoDestroyEntered;
    /**
     * Only the first call does any work, guarded by autoDestroyEntered under the object lock; it
     * forwards to taskThread_.AutoDestroy(), and later calls return at once.
     */
    public synchronized void AutoDestroy()
    {
        if (autoDestroyEntered)
        {
            return;
        }

        autoDestroyEntered = true;
        if (autoDestroyed)
        {
            if (taskThread_ != null)
            {
                taskThread_.AutoDestroy();
            }

            return;
        }

        autoDestroyed = true;


        if (taskThread_ != null)
        {
            taskThread_.AutoDestroy();
        }


        if (taskThread_ != null)
        {
            taskThread_.AutoDestroy();
        }


    }

    /**
     * Reports HTTP-only mode whenever the PeerConnectionManager holds no peer connections at all,
     * whether or not the existing ones could serve a segment.
     */
    public boolean IsHttpDirect(){
        return this.peerConnectionManager_.GetPeerConnections().isEmpty();
    }

    @InCurrentThread
    public PeerConnection SelectBestP2PDownloadPeerConnection(Segment segment, StringBuilder rejectReason){
        taskThread_.AssertInCurrentThread();
        taskThread_.AssertInCurrentThread();
        // Candidates must hold a completed copy of the segment, still have a connection in the
        // PeerConnectionManager and report IsCanDownload; partial remote copies are skipped.
        List<PeerConnection> candidatePeers = new LinkedList<>();
        for (Segment.RemoteSegment remoteSegment: segment.GetRemoteSegments().values()){
            if (!remoteSegment.isCompleted){
                continue;
            }
            PeerConnection peerConnection = peerConnectionManager_.FindPeerConnection(remoteSegment.peerId);
            if (peerConnection == null){
                // 算了吧
                Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.P2P_SEGMENT_DOWNLOADER_SELECTOR_LOGS).logI(HlsP2PLogger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.P2PSegmentDownlaoderSelector.SelectBestP2PDownloadPeerConnection:150", HlsP2PLogger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.P2PSegmentDownlaoderSelector.SelectBestP2PDownloadPeerConnection:150", new Object[]{"segment:" + segment.segmentSeq_, " peerId:" + remoteSegment.peerId, "not found"})));
                continue;
            }
            if (!peerConnection.IsCanDownload()){
                Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.P2P_SEGMENT_DOWNLOADER_SELECTOR_LOGS).logI(HlsP2PLogger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.P2PSegmentDownlaoderSelector.SelectBestP2PDownloadPeerConnection:156", HlsP2PLogger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.P2PSegmentDownlaoderSelector.SelectBestP2PDownloadPeerConnection:156", new Object[]{"segment:" + segment.segmentSeq_, "peerId:" + remoteSegment.peerId, "can't download"})));
                continue;
            }
            candidatePeers.add(peerConnection);
        }
        // rejectReason is only appended to here, never reset; SelectP2PDownloadPeerConnection
        // clears it before calling.
        if (candidatePeers.isEmpty()){
            rejectReason.append("cpm");
            Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.P2P_SEGMENT_DOWNLOADER_SELECTOR_LOGS).logI(HlsP2PLogger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.P2PSegmentDownlaoderSelector.SelectBestP2PDownloadPeerConnection:164", HlsP2PLogger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.P2PSegmentDownlaoderSelector.SelectBestP2PDownloadPeerConnection:164", new Object[]{"segment:" + segment.segmentSeq_, "candidatePeers is empty, all peer is busy"})));
            return null;
        }
        return SelectBestCandidatePeer(candidatePeers);

    }
    @InCurrentThread
    public PeerConnection SelectP2PDownloadPeerConnection(SegmentDownloadDispatcher.DispatchSegment segment, StringBuilder rejectReason){
        taskThread_.AssertInCurrentThread();
        taskThread_.AssertInCurrentThread();
        // Clearing first ensures the buffer holds only this attempt's reason; each rejection below
        // appends one short code and returns null.
        rejectReason.setLength(0);
        // Refuses when the dispatcher already runs at least as many P2P downloaders as
        // maxRequestSegmentPeerCount allows.
        if(dispatcher_.GetP2PDownloaderCount() >= config_.appNorvoViaConfig_.maxRequestSegmentPeerCount){
            rejectReason.append("pdl");
            Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.P2P_SEGMENT_DOWNLOADER_SELECTOR_LOGS).logI(HlsP2PLogger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.P2PSegmentDownlaoderSelector.SelectP2PDownloadPeerConnection:183", HlsP2PLogger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.P2PSegmentDownlaoderSelector.SelectP2PDownloadPeerConnection:183", new Object[]{"segment:" + segment.segment.segmentSeq_, " download count limit"})));
            return null;
        }
        // The dispatch entry's sequence number is looked up again in the SegmentManager, whose
        // Segment carries the remote-copy map that peer selection reads.
        Segment segmentModel = segmentManager_.FindSegment(segment.segment.segmentSeq_);
        if(segmentModel == null){
            rejectReason.append("snf");
            Logger.logE(Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.P2PSegmentDownlaoderSelector.SelectP2PDownloadPeerConnection:189", Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.P2PSegmentDownlaoderSelector.SelectP2PDownloadPeerConnection:189", new Object[]{"not found segment:" + segment.segment.segmentSeq_})));
            return null;
        }
        if (segmentModel.GetRemoteSegments().isEmpty()){
            rejectReason.append("nrs");
            Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.P2P_SEGMENT_DOWNLOADER_SELECTOR_LOGS).logI(HlsP2PLogger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.P2PSegmentDownlaoderSelector.SelectP2PDownloadPeerConnection:196", HlsP2PLogger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.P2PSegmentDownlaoderSelector.SelectP2PDownloadPeerConnection:196", new Object[]{"segment:" + segment.segment.segmentSeq_, " not remoteSegments"})));
            return null;
        }
        return SelectBestP2PDownloadPeerConnection(segmentModel, rejectReason);
    }
}
