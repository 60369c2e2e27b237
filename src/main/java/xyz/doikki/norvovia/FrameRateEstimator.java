package xyz.doikki.norvovia;

/**
 * Estimates a video's frame rate from the frames shown per second when the stream declares none:
 * the highest of the recent samples (drops only lower a sample), taken as the common rate it is
 * near.
 */
public class FrameRateEstimator {

    public interface OnFrameRateChangedListener {
        void onFrameRateChanged(int estimatedFrameRate, int rawFps);
    }

    private static final int[] COMMON_FRAME_RATES = {15, 24, 25, 30, 50, 60};
    private static final int SNAP_DISTANCE = 2;
    private static final int MIN_SAMPLES = 3;
    private static final int MAX_SAMPLES = 10;

    private final int[] samples_ = new int[MAX_SAMPLES];
    private int count_;
    private int estimated_ = -1;
    private OnFrameRateChangedListener listener_;

    public void setOnFrameRateChangedListener(OnFrameRateChangedListener listener) {
        listener_ = listener;
    }

    public void addSample(int fps) {
        if (fps <= 0) {
            return;
        }
        samples_[count_ % MAX_SAMPLES] = fps;
        count_++;
        if (count_ < MIN_SAMPLES) {
            return;
        }
        int max = 0;
        for (int i = 0; i < Math.min(count_, MAX_SAMPLES); i++) {
            max = Math.max(max, samples_[i]);
        }
        int estimate = max;
        for (int rate : COMMON_FRAME_RATES) {
            if (Math.abs(rate - max) <= SNAP_DISTANCE) {
                estimate = rate;
                break;
            }
        }
        if (estimate != estimated_) {
            estimated_ = estimate;
            if (listener_ != null) {
                listener_.onFrameRateChanged(estimate, fps);
            }
        }
    }
}
