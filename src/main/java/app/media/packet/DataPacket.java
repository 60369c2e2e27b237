/*
 * Carries a packet type plus channel count, sample rate, bits per sample, buffer size, a level
 * byte, three boolean markers, a flags byte and two byte arrays. All of them are fixed at
 * construction as public final fields.
 */
package app.media.packet;

public class DataPacket extends Packet {
    public final int channelCount;
    public final int sampleRate;
    public final int bitsPerSample;
    public final int bufferSize;
    public final byte level;
    public final boolean isKeyFrame;
    public final boolean isEncrypted;
    public final boolean isLast;
    public final byte flags;
    public final byte[] extraData;
    public final byte[] codecConfig;

    /**
     * Stores each argument unchanged, with no range checks. extraData and codecConfig are kept by
     * reference, so later writes to the caller's arrays show through here, and either one may be
     * null.
     */
    public DataPacket(int type, int channelCount, int sampleRate, int bitsPerSample, 
                      int bufferSize, byte level, boolean isKeyFrame, boolean isEncrypted,
                      boolean isLast, byte flags, byte[] extraData, byte[] codecConfig) {
        super(type);
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.bitsPerSample = bitsPerSample;
        this.bufferSize = bufferSize;
        this.level = level;
        this.isKeyFrame = isKeyFrame;
        this.isEncrypted = isEncrypted;
        this.isLast = isLast;
        this.flags = flags;
        this.extraData = extraData;
        this.codecConfig = codecConfig;
    }
}
