/*
 * Switches the app to the account carried by each emitted cookie bean. emit first checks that the
 * fragment and its activity are still usable. It then launches the switch on the activity's
 * lifecycle scope, so the switch stops if that activity is destroyed. The web view model's current
 * token stays held until that job ends, and every path releases it.
 */
package com.norvovia.ui.web

import androidx.lifecycle.lifecycleScope
import com.vellevik.lib_base.base.AppContextHolder2
import com.vellevik.lib_base.bean.CookieBean
import com.vellevik.lib_base.utils.AccountCacheUtils
import com.vellevik.lib_base.utils.ActivityStackManager
import com.vellevik.lib_base.utils.ToastUtil
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.ui.HomeActivity
import com.norvovia.utils.IntentUtils
import com.norvovia.utils.LiveRoomsSwitchUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector
import vzan.live.chuan_shan_jia.utils.PangolinLoginUtils

internal class CookieCollector(
    private val fragment: BaseWebViewFragment<*, *>,
    private val scope: CoroutineScope
) : FlowCollector<CookieBean> {
    override suspend fun emit(value: CookieBean) = handleCookie(value)

    private suspend fun handleCookie(bean: CookieBean) {
        val vm = fragment.webViewModel
        val activity = fragment.activity
        // When the host is unusable, no job is launched whose completion would release the token,
        // so it is released here before returning.
        if (!fragment.isAdded || fragment.isDetached || activity == null || activity.isFinishing || activity.isDestroyed) {
            vm.releaseCurrentToken()
            return
        }
        if (ActivityStackManager.findActivity(HomeActivity::class.java) != null) {
            // The web Authorization entry is removed only when the home screen is on the stack,
            // and runCatching stops a script failure from aborting the switch.
            runCatching {
                fragment.webView?.evaluateJavascript("localStorage.removeItem('Authorization');", null)
            }
        }
        // The switch only proceeds while the logged-in account is still the one seen here
        val capturedIdentity = VzanSPUtils.getUserId() to VzanSPUtils.getUnionId()
        activity.lifecycleScope.launch {
            try {
                if (isActive && !activity.isFinishing && !activity.isDestroyed && capturedIdentity == (VzanSPUtils.getUserId() to VzanSPUtils.getUnionId())) {
                    PangolinLoginUtils.logout()
                    withContext(Dispatchers.IO) { AccountCacheUtils.clearCache(AppContextHolder2.getContext()) }
                    // This is checked again after the cache clear, because suspending on the IO
                    // dispatcher lets the activity finish or the stored ids change in the
                    // meantime.
                    if (isActive && !activity.isFinishing && !activity.isDestroyed && capturedIdentity == (VzanSPUtils.getUserId() to VzanSPUtils.getUnionId())) {
                        LiveRoomsSwitchUtils.clear()
                        VzanSPUtils.saveWZANLoginSuccess(bean)
                        IntentUtils.startHomeActivityByAccountChanged(activity)
                        if (!activity.isFinishing && !activity.isDestroyed) activity.finish()
                    }
                }
            } catch (_: CancellationException) { } catch (_: Exception) {
                // A cancelled job ends quietly, while any other failure shows a toast only while
                // the activity is alive and the same account is still stored.
                if (isActive && !activity.isFinishing && !activity.isDestroyed && capturedIdentity == (VzanSPUtils.getUserId() to VzanSPUtils.getUnionId())) {
                    ToastUtil.show("切换账号失败，请稍后重试")
                }
            }
        }.invokeOnCompletion { vm.releaseCurrentToken() }
    }
}
