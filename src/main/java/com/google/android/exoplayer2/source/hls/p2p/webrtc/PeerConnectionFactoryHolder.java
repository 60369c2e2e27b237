package com.google.android.exoplayer2.source.hls.p2p.webrtc;

import android.content.Context;

import org.webrtc.PeerConnectionFactory;

/**
 * One PeerConnectionFactory shared by every WebRTCConnectionManager of the process: the first
 * Acquire initializes WebRTC and builds it, the Release matching the last Acquire disposes it.
 */
public final class PeerConnectionFactoryHolder {
    private static PeerConnectionFactory factory_;
    private static int refCount_;
    private static boolean initialized_;

    private PeerConnectionFactoryHolder() {
    }

    public static synchronized PeerConnectionFactory Acquire(Context context) {
        if (factory_ == null) {
            if (!initialized_) {
                PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                        .builder(context.getApplicationContext())
                        .createInitializationOptions());
                initialized_ = true;
            }
            factory_ = PeerConnectionFactory.builder().createPeerConnectionFactory();
        }
        refCount_++;
        return factory_;
    }

    public static synchronized void Release() {
        if (refCount_ == 0) {
            return;
        }
        refCount_--;
        if (refCount_ == 0) {
            factory_.dispose();
            factory_ = null;
        }
    }
}
