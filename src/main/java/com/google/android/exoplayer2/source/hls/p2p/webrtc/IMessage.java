package com.google.android.exoplayer2.source.hls.p2p.webrtc;

/**
 * A message of the peer data channel. On the wire each frame is the int GetType() followed by
 * what Pack writes; PeerConnection.CreateMessage maps the type back to the class.
 */
public interface IMessage {
    int GetType();

    /**
     * Writes the body; false when the buffer is not writing or the message is invalid.
     */
    boolean Pack(MessageBuffer buffer);

    /**
     * Reads the body; false when the buffer is not reading or holds too few or invalid bytes.
     */
    boolean Unpack(MessageBuffer buffer);
}
