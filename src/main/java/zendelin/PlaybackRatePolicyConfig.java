/*
 * Holds one row of a playback-rate table: a tsDuration range plus a high and a low water mark.
 */
package zendelin;

public class PlaybackRatePolicyConfig {

    /**
     * Used by Gson when deserializing; it leaves all four values at zero.
     */
    public PlaybackRatePolicyConfig() {
        tsDurationMax = 0;
        tsDurationMin = 0;
        highWaterMark = 0;
        lowWaterMark = 0;
    }

    public PlaybackRatePolicyConfig(int tsDurationMin, int tsDurationMax, int highWaterMark, int lowWaterMark) {
        this.tsDurationMin = tsDurationMin;
        this.tsDurationMax = tsDurationMax;
        this.highWaterMark = highWaterMark;
        this.lowWaterMark = lowWaterMark;
    }

    public int tsDurationMin;
    public int tsDurationMax;
    public int highWaterMark;
    public int lowWaterMark;
}
