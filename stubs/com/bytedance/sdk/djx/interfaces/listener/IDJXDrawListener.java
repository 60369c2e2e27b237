// Stand-in for the Pangle short-drama SDK (DJX, not served): a content service that is not rebuilt here.
package com.bytedance.sdk.djx.interfaces.listener;

public abstract class IDJXDrawListener {
}
