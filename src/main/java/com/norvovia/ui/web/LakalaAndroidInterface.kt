/*
 * A JavaScript bridge for the payment page. It forwards jumpAlipay to the top-level function on
 * the host fragment's main thread.
 */
package com.norvovia.ui.web

import android.webkit.JavascriptInterface
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference

/**
 * 拉卡拉支付页的 JS 桥，页面中名为 window.LKLWebObject。
 */
class LakalaAndroidInterface(fragment: Fragment) {

    private val fragmentRef = WeakReference(fragment)

    @JavascriptInterface
    fun jumpAlipay() {
        // The call is fully qualified because an unqualified jumpAlipay() would resolve to this
        // member and relaunch itself. A cleared reference makes the whole chain do nothing.
        fragmentRef.get()?.lifecycleScope?.launch(Dispatchers.Main) { com.norvovia.ui.web.jumpAlipay() }
    }
}
