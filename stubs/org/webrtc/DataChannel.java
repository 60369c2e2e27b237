/*
 * Stand-in for Google WebRTC (org.webrtc, native and not served here): peer connections of one process
 * that exchange real SDP strings, gather one loopback host candidate and carry data-channel frames to
 * each other in memory. Only what the HLS P2P engine calls.
 */
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One end of a channel. A sent frame counts in bufferedAmount until the network thread has handed
 * it to the other end's observer. Callbacks run on the network thread; after dispose, state,
 * bufferedAmount and send throw IllegalStateException.
 */
public class DataChannel {
    public static class Init {
        public boolean ordered = true;
        public boolean negotiated = false;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State {
        CONNECTING,
        OPEN,
        CLOSING,
        CLOSED
    }

    private final String label;
    private final AtomicLong bufferedAmount = new AtomicLong();
    private volatile Observer observer;
    private volatile State state = State.CONNECTING;
    private volatile boolean disposed;
    volatile DataChannel remote;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        observer = null;
    }

    public State state() {
        checkNotDisposed();
        return state;
    }

    public long bufferedAmount() {
        checkNotDisposed();
        return bufferedAmount.get();
    }

    /** False unless the channel is open. */
    public boolean send(Buffer buffer) {
        checkNotDisposed();
        DataChannel peer = remote;
        if (state != State.OPEN || peer == null) {
            return false;
        }
        ByteBuffer data = buffer.data.duplicate();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        bufferedAmount.addAndGet(bytes.length);
        PeerConnection.NETWORK.execute(() -> {
            Observer peerObserver = peer.observer;
            if (peer.state == State.OPEN && peerObserver != null) {
                peerObserver.onMessage(new Buffer(ByteBuffer.wrap(bytes), buffer.binary));
            }
            long previous = bufferedAmount.getAndAdd(-bytes.length);
            Observer own = observer;
            if (own != null) {
                own.onBufferedAmountChange(previous);
            }
        });
        return true;
    }

    /** Closes both ends. */
    public void close() {
        DataChannel peer = remote;
        setState(State.CLOSED);
        if (peer != null) {
            peer.setState(State.CLOSED);
        }
    }

    public void dispose() {
        close();
        disposed = true;
    }

    void setState(State newState) {
        synchronized (this) {
            if (state == State.CLOSED || state == newState) {
                return;
            }
            state = newState;
        }
        PeerConnection.NETWORK.execute(() -> {
            Observer own = observer;
            if (own != null) {
                own.onStateChange();
            }
        });
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("DataChannel has been disposed.");
        }
    }
}
