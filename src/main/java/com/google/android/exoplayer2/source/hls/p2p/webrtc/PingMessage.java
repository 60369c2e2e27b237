/*
 * A type-4 message carrying a ping id and a local time in milliseconds as two longs, 16 bytes in
 * all. Pack and Unpack return false for a null buffer or one in the wrong mode. When the buffer
 * reports itself invalid after the transfer, they rewind its position and return false.
 */
package com.google.android.exoplayer2.source.hls.p2p.webrtc;

public class PingMessage  implements IMessage {
    public static final int TYPE = 4;

    public long pingId;
    public long localTimeMs;
    public PingMessage(){
    }
    public PingMessage(long pingId,long localTimeMs){
        this.pingId = pingId;
        this.localTimeMs = localTimeMs;
    }


    /**
     * The literal matches TYPE, so either can identify this message.
     */
    @Override
    public  int GetType(){
        return 4;
    }


    @Override
    public boolean Pack(MessageBuffer buffer){
        if (buffer != null) {
            if (buffer.isWriting() == false) {
                return false;
            }
            // Saved so a failed write can rewind the buffer position to where this message began.
            final int oldPosition = buffer.position();
            buffer.writeLong( this.pingId);
            buffer.writeLong( this.localTimeMs);
            if (buffer.isValid() == false) {
                buffer.position(oldPosition);
                return false;
            }
        }
        else{
            return false;
        }
        return true;
    }


    @Override
    public boolean Unpack(MessageBuffer buffer){
        if (buffer != null) {
            if (buffer.isReading() == false) {
                return false;
            }
            final int oldPosition = buffer.position();
            // Read into locals, so the fields keep their old values if the buffer proves invalid.
            long pingId = buffer.readLong();
            long localTimeMs = buffer.readLong();
            if (buffer.isValid() == false) {
                buffer.position(oldPosition);
                return false;
            }
            this.pingId = pingId;
            this.localTimeMs = localTimeMs;
        }
        else{
            return false;
        }
        return true;
    }
}
