/*
 * Contract shared by HTTP and P2P segment downloads: Start, pull bytes with Read, check IsFinish,
 * Stop, and get failure or finish callbacks.
 */
package xyz.doikki.vzplayer.p2p;

public interface SegmentDownloader {
    enum Type {
        HTTP,
        P2P,
    }

    Type GetType();

    boolean IsFinish();

    int Read(byte[] buffer, int offset, int len);

    void SetListener(Listener listener);

    void Start();

    void Stop();

    public interface Listener {
        void OnFailed();

        void OnFinish();
    }
}
