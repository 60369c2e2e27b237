// Stand-in for the Pangle short-drama SDK (DJX, not served): a content service that is not rebuilt here.
package com.bytedance.sdk.djx;

import android.content.Context;

public abstract class IDJXToastController {
    public abstract boolean onToast(Context context, String message, DJXToastType toastType);
}
