/*
 * Hosts the live-stream reminder settings as an H5 page inside the shared web-view fragment base.
 * initData waits for live-room info to get the backend host, then builds the settings URL and
 * loads it. Three more coroutines keep the stored alert flag and the page in step. The stored flag
 * is shared state: its value at creation is checked against the server copy, and page toggles
 * overwrite it. Refresh events and the 40992 message reload the page.
 */
package com.norvovia.ui.fragment

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import cn.jpush.android.api.JPushInterface
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.vellevik.lib_base.base.AppContextHolder2
import com.vellevik.lib_base.bean.MessageEvent
import com.vellevik.lib_base.utils.ClickThrottle
import com.vellevik.lib_base.utils.ToastUtil
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.databinding.FragmentPushSettingH5Binding
import com.norvovia.ui.web.BaseWebViewFragment
import com.norvovia.utils.JPushNotificationUtils
import com.norvovia.utils.LiveRoomsSwitchUtils
import com.norvovia.viewmodel.PushSetViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 直播提醒设置 H5 页面承接
 */
class PushSetH5Fragment : BaseWebViewFragment<PushSetViewModel, FragmentPushSettingH5Binding>() {

    /**
     * Snapshot taken when the fragment object is created and not reassigned here; the server check
     * below compares against it.
     */
    private var alertEnable = VzanSPUtils.getMsgSetting()?.liveStreamAlertEnable

    // 点击返回按钮时交给返回分发器处理
    override fun initView() {
        binding.ivBack.setOnClickListener {
            if (!ClickThrottle.isThrottled(200)) {
                activity?.onBackPressedDispatcher?.onBackPressed()
            }

        }
    }

    override fun initData() {
        super.initData()
        showLoading()
        val hostActivity = activity ?: return
        // Account at launch as a (userId, unionId) pair, compared again after the wait so that a
        // result for a different account is dropped.
        val expectedAccount = VzanSPUtils.getUserId() to VzanSPUtils.getUnionId()
        // 拉取直播间信息获取域名（15s 超时）
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                LiveRoomsSwitchUtils.getZBId()
                // Suspends until the flow holds a non-null info; after 15000 ms withTimeout throws
                // TimeoutCancellationException into the catch below.
                val info = withTimeout(15_000L) {
                    LiveRoomsSwitchUtils.mLiveRoomInfoFlow.filterNotNull().first()
                }
                // 业务级 race 防护：协程跨 await suspend 后再检一遍状态，
                // 避免用户登出/切 activity 后 stale 协程仍触发后续流程
                if (!isActive || !isAdded || isDetached) return@launch
                // The fragment may now sit in a recreated or finishing activity, and loading there
                // would target a dead host.
                if (activity !== hostActivity ||
                    hostActivity.isFinishing ||
                    hostActivity.isDestroyed
                ) return@launch
                if (expectedAccount != (VzanSPUtils.getUserId() to VzanSPUtils.getUnionId())) {
                    return@launch
                }
                // 用 info.mDomainHost 后台域名加载 H5 订阅设置页
                dismissLoading()
                openSettingsPage(info?.mDomainHost)
            } catch (e: Exception) {
                // 取消时不提示错误；超时按加载失败处理
                if (e is CancellationException && e !is TimeoutCancellationException) return@launch
                if (isActive && isAdded && !isDetached &&
                    activity === hostActivity && !hostActivity.isFinishing && !hostActivity.isDestroyed &&
                    expectedAccount == (VzanSPUtils.getUserId() to VzanSPUtils.getUnionId())
                ) {
                    dismissLoading()
                    ToastUtil.m("订阅设置加载失败，请稍后重试")
                }
            }
        }
        // 服务端的直播提醒开关与本地不一致时，重新设置推送标签并刷新页面
        lifecycleScope.launch {
            viewModel.getMsgSettings().apply {
                // A null server reply gives null, which differs from a non-null snapshot, so it
                // also triggers re-tagging and a reload.
                if (this?.liveStreamAlertEnable != alertEnable) {
                    JPushNotificationUtils.setTags()
                    toRefresh(false)
                }
            }

        }

        // 页面切换直播提醒开关时，保存本地的消息设置
        lifecycleScope.launch {
            webViewModel.switchFlow.collect { enabled ->
                val msgSettings = VzanSPUtils.getMsgSetting()

                // Stored as a string: true writes "1", false writes "0", into the stored settings
                // object before it is saved.
                if (enabled) {
                    msgSettings?.liveStreamAlertEnable = 1.toString()
                    viewModel.saveMsgSetting(msgSettings)
                } else {
                    msgSettings?.liveStreamAlertEnable = 0.toString()
                    viewModel.saveMsgSetting(msgSettings)
                }
            }
        }

        lifecycleScope.launch {
            // Each emission reloads the page; this collector follows the fragment's
            // lifecycleScope, not the view's.
            refreshEventFlow.collect {
                toRefresh(false)
            }
        }

    }

    override fun getViewModelClass(): Class<PushSetViewModel> = PushSetViewModel::class.java

    override fun inflateBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentPushSettingH5Binding = FragmentPushSettingH5Binding.inflate(inflater, container, false)

    // 返回自己的容器布局里的 LinearLayout 作为 WebView 容器
    override fun getWebContainer(): LinearLayout = binding.ll
    override fun getRefreshLayout(): SmartRefreshLayout = binding.refreshLayout

    // 拼装 H5 消息设置页地址并加载，域名为空时提示并关闭页面
    private fun openSettingsPage(host: String?) {
        if (host.isNullOrEmpty()) {
            ToastUtil.m("域名为空~")
            requireActivity().finish()
            return
        }
        // Adds the slash only when it is missing, so host "abc" and "abc/" both give
        // "abc/live/m/mine/msgSet".
        val base = if (!host.endsWith("/")) "$host/" else host
        val url = base + "live/m/mine/msgSet"
        loadUrl(url)


    }

    /**
     * EventBus delivers this on the main thread; the base class handles the event first, then code
     * 40992 reloads the page and sets the push alias to "prod_" plus the user id, with sequence 1.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onMessageEvent(event: MessageEvent<Any?>) {
        super.onMessageEvent(event)
        event.apply {
            when (code) {
                40992 -> {
                    toRefresh(false)
                    JPushInterface.setAlias(AppContextHolder2.getContext(), 1, "prod_" + VzanSPUtils.getUserId())
                }
            }
        }
    }

}
