package com.norvovia.ui.web.tbs

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.tencent.smtt.sdk.WebView
import com.vellevik.lib_base.base.AppContextHolder2
import com.vellevik.lib_base.bean.CookieBean
import com.vellevik.lib_base.utils.AccountDataCleaner
import com.vellevik.lib_base.utils.ActivityStackManager
import com.vellevik.lib_base.utils.ToastUtil
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.bean.HistoryTopicBean
import com.norvovia.dialog.H5TopicInDialog
import com.norvovia.dialog.MessageDialog
import com.norvovia.ui.HomeActivity
import com.norvovia.ui.web.injectNetworkJS
import com.norvovia.ui.web.isPerfLogEnabled
import com.norvovia.utils.IntentUtils
import com.norvovia.utils.LiveRoomsSwitchUtils
import com.norvovia.utils.WebViewConfig
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vzan.live.chuan_shan_jia.utils.PangolinLoginUtils

class BaseTbsWebViewFragment : Fragment() {

    private inner class AccountSwitchCollector(
        private val scope: CoroutineScope
    ) : FlowCollector<CookieBean> {
        override suspend fun emit(value: CookieBean) {
            val model = getViewModel()
            val hostActivity = activity
            // Without a host activity nothing can be switched; release the token and stop.
            if (hostActivity == null) {
                model.releaseCurrentToken()
                return
            }
            if (isAdded && !isDetached && !hostActivity.isFinishing && !hostActivity.isDestroyed) {
                if (ActivityStackManager.findActivity(HomeActivity::class.java) != null) {
                    // 切账号时清掉 web 的登录态
                    runCatching {
                        getWebView()?.evaluateJavascript("localStorage.removeItem('Authorization');", null)
                    }
                }
                // Snapshot of the account before the async work. Each step aborts if the stored
                // user or union id has changed, so a superseded switch never clears data or writes
                // a cookie over a newer account.
                val ownerBeforeHomeStart = VzanSPUtils.getUserId() to VzanSPUtils.getUnionId()
                hostActivity.lifecycleScope.launch {
                    try {
                        if (!isActive || hostActivity.isFinishing || hostActivity.isDestroyed) {
                            return@launch
                        }
                        if (ownerBeforeHomeStart != (VzanSPUtils.getUserId() to VzanSPUtils.getUnionId())) {
                            return@launch
                        }
                        PangolinLoginUtils.logout()
                        withContext(Dispatchers.IO) {
                            AccountDataCleaner.clear(AppContextHolder2.getAppContext())
                        }
                    } catch (e: CancellationException) {
                        return@launch
                    } catch (e: Exception) {
                        // The toast only shows while the job and activity are alive and the
                        // account is unchanged, so a stale switch fails silently.
                        if (isActive && !hostActivity.isFinishing && !hostActivity.isDestroyed &&
                            ownerBeforeHomeStart == (VzanSPUtils.getUserId() to VzanSPUtils.getUnionId())
                        ) {
                            ToastUtil.showToast("切换账号失败，请稍后重试")
                        }
                        return@launch
                    }

                    // Checked again because the IO clear suspends; the activity may have finished
                    // or the account changed in the meantime.
                    try {
                        if (!isActive || hostActivity.isFinishing || hostActivity.isDestroyed) {
                            return@launch
                        }
                        if (ownerBeforeHomeStart != (VzanSPUtils.getUserId() to VzanSPUtils.getUnionId())) {
                            return@launch
                        }
                        // 切换前清空 liveRooms
                        LiveRoomsSwitchUtils.clear()
                        // 先写账号信息，再启动 HomeActivity
                        VzanSPUtils.saveLoginCookie(value)
                        IntentUtils.startHomeActivityByAccountChanged(hostActivity)
                        // Finish only if starting Home has not already begun finishing this
                        // activity.
                        if (!hostActivity.isFinishing && !hostActivity.isDestroyed) {
                            hostActivity.finish()
                        }
                    } catch (e: CancellationException) {
                        return@launch
                    } catch (e: Exception) {
                        if (isActive && !hostActivity.isFinishing && !hostActivity.isDestroyed &&
                            ownerBeforeHomeStart == (VzanSPUtils.getUserId() to VzanSPUtils.getUnionId())
                        ) {
                            ToastUtil.showToast("切换账号失败，请稍后重试")
                        }
                    }
                }.invokeOnCompletion {
                    // Runs on completion, cancellation or failure, so the token is released on
                    // every path that launched the job; the other paths release it directly.
                    model.releaseCurrentToken()
                }
                return
            }
            model.releaseCurrentToken()
        }
    }

    private inner class RefreshOnToggleCollector : FlowCollector<Boolean> {
        /**
         * The value is ignored; any emission reloads the page.
         */
        override suspend fun emit(value: Boolean) {
            reloadPage()
        }
    }

    private inner class DebugUrlCollector : FlowCollector<Boolean> {
        override suspend fun emit(value: Boolean) {
            // A null or empty rawUrl leaves pathCache unchanged.
            getViewModel().rawUrl?.takeIf { it.isNotEmpty() }?.let { base ->
                getViewModel().pathCache = WebViewConfig.replaceAppTpParam(base)
                // The debug string is built from the URL with its tp parameter already replaced.
                val debugUrl = WebViewConfig.getDebugStr(getViewModel().pathCache)
                getViewModel().pathCache = debugUrl
            }
        }
    }

    private inner class TopicDialogCollector : FlowCollector<HistoryTopicBean> {
        override suspend fun emit(value: HistoryTopicBean) {
            // No dialog is shown when the topic has no URL.
            value.url?.let { targetUrl ->
                val dialog = H5TopicInDialog.newInstance(value, targetUrl)
                dialog.show(requireActivity().supportFragmentManager, "H5TopicInDialog")
            }
        }
    }

    private inner class SubscribeFlagCollector : FlowCollector<Boolean> {
        override suspend fun emit(value: Boolean) {
            if (value) {
                getViewModel().showPushDialog(requireActivity())
            } else {
                MessageDialog.showStyledMessage(
                    requireActivity(),
                    "提示",
                    "是否要取消接收当前直播间的通知栏推送？",
                    "订阅",
                    "取消订阅",
                    {},
                    {
                        val setting = VzanSPUtils.getMsgSetting()
                        // A blank room id is matched as "0".
                        val liveRoomId = LiveRoomsSwitchUtils.getZBId().ifBlank { "0" }
                        setting?.liveSubscribe?.forEach { sub ->
                            if (sub.zbId == liveRoomId) {
                                sub.subscribeFlag = "0"
                            }
                        }
                        getViewModel().saveMsgSetting(setting)
                    }
                )
            }
        }
    }

    private suspend fun injectNetworkLogScript(view: WebView) {
        // The returns inside runCatching leave the whole function.
        runCatching {
            if (!isPerfLogEnabled()) return
            if (view !== getWebView()) return
            // 脚本只加载一次，之后复用缓存
            var script = networkLogScript
            if (script.isNullOrEmpty()) {
                script = injectNetworkJS()
                networkLogScript = script
            }
            // Checked again after the script is obtained, so a cancelled scope, disabled logging,
            // replaced WebView or blocked domain skips the injection.
            if (!currentCoroutineContext().isActive) return
            if (!isPerfLogEnabled()) return
            if (view !== getWebView()) return
            if (domainGuard?.isBlocked() == true) return
            if (!script.isNullOrEmpty()) {
                view.evaluateJavascript(script, null)
            }
        }
    }

}
