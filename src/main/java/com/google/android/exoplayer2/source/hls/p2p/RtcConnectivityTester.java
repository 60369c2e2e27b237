/*
 * Runs a standalone P2P session for one stream on its own TaskThread. Start builds a
 * PeerConnectionManager, a SegmentManager and a SegmentDownloadDispatcher on that thread, links
 * them, and registers a listener that logs the local srflx address and each connected peer before
 * starting the manager. Release hands teardown to the same thread, so the component fields are set
 * and cleared only inside tasks there, while taskThread_ and released_ are set by the caller.
 * Calling Start after Release builds a fresh thread and fresh components.
 */
package com.google.android.exoplayer2.source.hls.p2p;

import android.content.Context;

import com.google.android.exoplayer2.source.hls.p2p.task.TaskThread;
import com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection;
import com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnectionManager;

import zendelin.ZendeLin;
import belletor.Logger;

public class RtcConnectivityTester {

  private final Context context_;
  private final ZendeLin config_;
  private TaskThread taskThread_;
  private PeerConnectionManager peerConnectionManager_;
  private SegmentManager segmentManager_;
  private SegmentDownloadDispatcher segmentDownloadDispatcher_;
  private boolean released_;

  public RtcConnectivityTester(Context context, ZendeLin config) {
    // Keeps the application context rather than the caller's, so an Activity passed in is not
    // retained; a null config falls back to a default ZendeLin.
    context_ = context.getApplicationContext();
    config_ = config != null ? config : new ZendeLin();
  }

  public void Release() {
    // Does nothing before any Start or on a repeated Release.
    if (taskThread_ == null || released_) {
      return;
    }
    released_ = true;
    TaskThread taskThread = taskThread_;
    // Clearing the reference before posting lets the next Start create a new thread instead of
    // returning as already started.
    taskThread_ = null;
    taskThread.SendTask("RtcConnectivityTester.Release", new Runnable() {
      @Override
      public void run() {
        // The dispatcher, built on top of the manager, is released before the manager itself.
        if (segmentDownloadDispatcher_ != null) {
          segmentDownloadDispatcher_.Release();
          segmentDownloadDispatcher_ = null;
        }
        if (peerConnectionManager_ != null) {
          peerConnectionManager_.Release();
          peerConnectionManager_ = null;
        }
        segmentManager_ = null;
        Logger.logI(Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.RtcConnectivityTester$2.run:74",
            Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.RtcConnectivityTester$2.run:74",
                new Object[]{"webrtc", "rtcTest", "released"})));
      }
    });
  }

  public void Start(final String streamId) {
    // A running, unreleased tester ignores a second Start; after Release taskThread_ is null, so
    // this check passes and the session restarts.
    if (taskThread_ != null && !released_) {
      Logger.logI(Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.RtcConnectivityTester.Start:26",
          Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.RtcConnectivityTester.Start:26",
              new Object[]{"webrtc", "rtcTest", "streamId:" + streamId, "already started"})));
      return;
    }
    released_ = false;
    taskThread_ = new TaskThread("RtcConnectivityTest");
    taskThread_.SendTask("RtcConnectivityTester.Start", new Runnable() {
      @Override
      public void run() {
        Logger.logI(Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.RtcConnectivityTester$1.run:34",
            Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.RtcConnectivityTester$1.run:34",
                new Object[]{"webrtc", "rtcTest", "streamId:" + streamId, "start"})));
        peerConnectionManager_ = new PeerConnectionManager(streamId, config_);
        // Construction follows the dependencies: the segment manager needs the connection manager
        // and the dispatcher needs both. Init then gives the segment manager its dispatcher, which
        // did not yet exist when the segment manager was built.
        segmentManager_ = new SegmentManager(peerConnectionManager_);
        segmentDownloadDispatcher_ = new SegmentDownloadDispatcher(segmentManager_, peerConnectionManager_, config_);
        segmentManager_.Init(segmentDownloadDispatcher_);
        // The listener is added before Start so that events fired while the manager starts can
        // reach it.
        peerConnectionManager_.AddListener(new PeerConnectionManager.Listener() {
          @Override
          public void OnLocalSrflxAddress(String address) {
            Logger.logI(Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.RtcConnectivityTester$1$1.OnLocalSrflxAddress:47",
                Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.RtcConnectivityTester$1$1.OnLocalSrflxAddress:47",
                    new Object[]{"webrtc", "rtcTest", "srflx:" + address})));
          }

          @Override
          public void OnPeerConnectionConnected(PeerConnection peerConnection) {
            Logger.logI(Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.RtcConnectivityTester$1$1.OnPeerConnectionConnected:42",
                Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.RtcConnectivityTester$1$1.OnPeerConnectionConnected:42",
                    new Object[]{"webrtc", "rtcTest", "peer:" + peerConnection.GetPeerId(), "connected"})));
          }
        });
        peerConnectionManager_.Start(segmentManager_, context_);
      }
    });
  }

}
