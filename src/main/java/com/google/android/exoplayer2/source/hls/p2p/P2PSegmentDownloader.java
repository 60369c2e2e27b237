/*
 * Downloads one segment from one peer connection and reports the outcome to the dispatcher at most
 * once. The constructor registers a listener on the peer and creates a timeout timer; Start marks
 * the segment as downloading, requests it from offset 0 and arms the timer for three seconds. Data
 * chunks are written into the segment until one marks completion. An error chunk, the connection
 * closing, the timer firing or Cancel each end the download as failed. Every ending path goes
 * through Finish, which stops the timer, detaches the listener and calls
 * OnSegemntDownloaderClosed.
 */
package com.google.android.exoplayer2.source.hls.p2p;

import android.os.Looper;

import com.google.android.exoplayer2.source.hls.p2p.task.AttachTaskThread;
import com.google.android.exoplayer2.source.hls.p2p.task.CreateTaskTimer;
import com.google.android.exoplayer2.source.hls.p2p.task.InCurrentThread;
import com.google.android.exoplayer2.source.hls.p2p.task.TaskThread;
import com.google.android.exoplayer2.source.hls.p2p.task.TaskTimer;
import com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection;
import com.google.android.exoplayer2.source.hls.p2p.webrtc.SegmentData;
import com.google.android.exoplayer2.source.hls.p2p.xlabels.XTEST_LABEL_MANAGER;

@AttachTaskThread
public class P2PSegmentDownloader implements ISegmentDownloader
{
    SegmentDownloadDispatcher segmentDownloadDispatcher_;
    PeerConnection peerConnection_;
    SegmentManager segmentManager_;
    Segment segment_;
    @CreateTaskTimer
    private TaskTimer downloadTimeoutTimer_;
    private boolean finished_;
    /**
     * The timer is armed once in Start and is not restarted as data arrives, so the whole segment
     * must complete within three seconds.
     */
    private static final long DOWNLOAD_TIMEOUT_MS = 3 * 1000;

    private void taskTimerCallbackDownloadTimeoutTimer()
    {
        OnDownloadTimeoutTimer();
    }


    PeerConnection.Listener peerConnectionListener_;
    public P2PSegmentDownloader(SegmentDownloadDispatcher segmentDownloadDispatcher, SegmentManager segmentManager, PeerConnection peerConnection, Segment segment)
    {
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

        this.segmentDownloadDispatcher_ = segmentDownloadDispatcher;
        this.peerConnection_ = peerConnection;
        this.segmentManager_ = segmentManager;
        this.segment_ = segment;



        // The listener reference is kept so that Finish can remove exactly this listener from the
        // connection.
        this.peerConnection_.AddListener(this.peerConnectionListener_ = new PeerConnection.Listener() {
            @Override
            public void OnRTTUpdate(long rtt) {

            }

            @Override
            @InCurrentThread
            public void OnSegmentData(SegmentData data) {
                // Synchronizes on the downloader, the same monitor that AutoDestroy uses.
                synchronized (P2PSegmentDownloader.this) {
                    // While this label is open, incoming data is dropped, so the download can only
                    // end through the timeout or another failure path.
                    if(XTEST_LABEL_MANAGER.IS_OPEN(XTEST_LABEL_MANAGER.Label.P2P_SEGMENT_DOWNLOADER_TIMEOUT)){
                        return;
                    }
                    if(finished_){
                        return;
                    }
                    if(data.isError){
                        Finish(false);
                        return;
                    }

                    // Each chunk is written at its own offset and the completion flag is passed to
                    // the segment; only a completed chunk leads to Finish(true).
                    segment_.WriteData(data.data, data.offset, data.isCompleted);
                    if(data.isCompleted){
                        Finish(true);
                    }
                }
            }

            @Override
            public void OnSegmentTimeout(Segment segment) {

            }

            @Override
            @InCurrentThread
            public void OnClose() {
                // Clearing the field before Finish makes Finish skip RemoveListener on the closed
                // connection.
                peerConnection_ = null;
                Finish(false);
            }
        });
        if (downloadTimeoutTimer_ == null) {
            downloadTimeoutTimer_ = taskThread_.CreateTimer(this::taskTimerCallbackDownloadTimeoutTimer);

        }
        if (downloadTimeoutTimer_ == null) {
            downloadTimeoutTimer_ = taskThread_.CreateTimer(this::taskTimerCallbackDownloadTimeoutTimer);

        }

    }

    @InCurrentThread
    private void Finish(boolean success){
        taskThread_.AssertInCurrentThread();
        taskThread_.AssertInCurrentThread();
        // Makes Finish idempotent: data, close, timeout and Cancel can each try to end the
        // download, and only the first one reports to the dispatcher.
        if(this.finished_){
            return;
        }
        if (downloadTimeoutTimer_ != null) {
            downloadTimeoutTimer_.Stop();
            downloadTimeoutTimer_ = null;
        }
        if(this.peerConnection_ != null){
            this.peerConnection_.RemoveListener(this.peerConnectionListener_);
            this.peerConnection_ = null;
        }
        this.peerConnectionListener_ = null;
        // finished_ is set before the dispatcher is notified, so a Cancel or callback triggered
        // from inside OnSegemntDownloaderClosed returns immediately.
        this.finished_ = true;
        this.segmentDownloadDispatcher_.OnSegemntDownloaderClosed(this, this.segment_, success);
    }



    private TaskThread taskThread_;
    private boolean autoDestroyed;
    private boolean autoDestroyEntered;
    /**
     * The first call releases the timer and the task thread; later calls return immediately.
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

            if (downloadTimeoutTimer_ != null)
            {
                downloadTimeoutTimer_.AutoDestroy();
            }

            if (taskThread_ != null)
            {
                taskThread_.AutoDestroy();
            }

            return;
        }

        autoDestroyed = true;


        if (downloadTimeoutTimer_ != null)
        {
            downloadTimeoutTimer_.AutoDestroy();
        }

        if (taskThread_ != null)
        {
            taskThread_.AutoDestroy();
        }


        if (downloadTimeoutTimer_ != null)
        {
            downloadTimeoutTimer_.AutoDestroy();
        }

        if (taskThread_ != null)
        {
            taskThread_.AutoDestroy();
        }


    }

    @InCurrentThread
    @Override
    public void Start()
    {
        taskThread_.AssertInCurrentThread();
        taskThread_.AssertInCurrentThread();
        segment_.StartDownload(false);
        // A refused request fails at once, without arming the timer.
        if(!peerConnection_.RequestSegment(segment_.segmentSeq_, 0)){
            Finish(false);
        }else if (downloadTimeoutTimer_ != null)
        {
            downloadTimeoutTimer_.StartOnce(DOWNLOAD_TIMEOUT_MS);
        }

    }

    @InCurrentThread
    @Override
    public void Cancel()
    {
        taskThread_.AssertInCurrentThread();
        taskThread_.AssertInCurrentThread();
        if(this.finished_){
            return;
        }
        this.Finish(false);
    }

    public void OnDownloadTimeoutTimer()
    {
        // Every path that clears peerConnection_ also sets finished_, so this check keeps the peer
        // calls below from seeing null; the peer is told of the timeout before the download fails.
        if(this.finished_){
            return;
        }
        peerConnection_.OnSegmentDownloadTimeout(this.segment_);
        Logger.logE(Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.P2PSegmentDownloader.OnDownloadTimeoutTimer:89", Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.P2PSegmentDownloader.OnDownloadTimeoutTimer:89", new Object[]{"segment:" + this.segment_.segmentSeq_, "peer:", peerConnection_.GetPeerId(), "p2p download timeout"})));
        Finish(false);
    }

}
