// Stand-in for the Pangle short-drama SDK (DJX, not served): a content service that is not rebuilt here.
package com.bytedance.sdk.djx.model;

import com.bytedance.sdk.djx.interfaces.listener.IDJXAdListener;
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaListener;
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener;

/**
 * Keeps the mode, freeSet and unlock listener given to obtain.
 */
public class DJXDramaDetailConfig {
    public final DJXDramaUnlockAdMode mode;
    public final int freeSet;
    public final IDJXDramaUnlockListener unlockListener;

    private DJXDramaDetailConfig(DJXDramaUnlockAdMode mode, int freeSet, IDJXDramaUnlockListener unlockListener) {
        this.mode = mode;
        this.freeSet = freeSet;
        this.unlockListener = unlockListener;
    }

    public static DJXDramaDetailConfig obtain(DJXDramaUnlockAdMode mode, int freeSet, IDJXDramaUnlockListener listener) {
        return new DJXDramaDetailConfig(mode, freeSet, listener);
    }

    /**
     * These setters drop their argument here, unlike the SDK, which applies the setting.
     */
    public DJXDramaDetailConfig adListener(IDJXAdListener listener) { return this; }
    public DJXDramaDetailConfig listener(IDJXDramaListener listener) { return this; }
    public DJXDramaDetailConfig hideLikeButton(boolean hide) { return this; }
    public DJXDramaDetailConfig hideFavorButton(boolean hide) { return this; }
    public DJXDramaDetailConfig hideBottomInfo(boolean hide) { return this; }
    public DJXDramaDetailConfig hideRewardDialog(boolean hide) { return this; }
    public DJXDramaDetailConfig setIcpTipsBottomMargin(int margin) { return this; }
    public DJXDramaDetailConfig setBottomOffset(int offset) { return this; }
}
