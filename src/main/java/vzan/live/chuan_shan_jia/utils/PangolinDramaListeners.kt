/*
 * Every call builds a new anonymous subclass of an SDK listener type that overrides nothing. The
 * widgets therefore get a non-null listener of their own, and each callback runs the base class's
 * own code.
 */
package vzan.live.chuan_shan_jia.utils

import com.bytedance.sdk.djx.interfaces.listener.IDJXAdListener
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaHomeListener
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaListener
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener
import com.bytedance.sdk.djx.interfaces.listener.IDJXDrawListener

/**
 * The listeners handed to the short-drama widgets; the SDK's default behaviour is kept.
 */
object PangolinDramaListeners {
    /**
     * A new object on each call, so two widgets never share one listener instance.
     */
    fun detailListener(): IDJXDramaUnlockListener = object : IDJXDramaUnlockListener() {}
    fun adListener(): IDJXAdListener = object : IDJXAdListener() {}
    fun dramaListener(): IDJXDramaListener = object : IDJXDramaListener() {}
    fun homeListener(): IDJXDramaHomeListener = object : IDJXDramaHomeListener() {}
    fun drawListener(): IDJXDrawListener = object : IDJXDrawListener() {}
}
