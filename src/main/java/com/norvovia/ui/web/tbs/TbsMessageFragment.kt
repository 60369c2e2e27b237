/*
 * Hosts a TBS WebView that shows a message page, either from an "http" URL passed as an argument
 * or from the current live room's navigation setting. The room collector in initData and onResume
 * form a deferral pair: a room link arriving while the page is paused is parked in pendingRoomInfo
 * and viewModel.pendingUrl, and onResume loads it only if that room is still current. A second
 * collector turns window insets from the view model into root padding. Title and URL changes from
 * the page are mirrored into the title bar.
 */
package com.norvovia.ui.web.tbs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelStoreOwner
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import androidx.lifecycle.lifecycleScope
import com.tencent.smtt.sdk.WebView
import com.vellevik.lib_base.bean.MessageEvent
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.R
import com.norvovia.bean.MainLiveRoomInfo
import com.norvovia.databinding.FragmentTbsMessageBinding
import com.norvovia.ui.web.MessageFragment
import com.norvovia.utils.LiveRoomsSwitchUtils
import com.norvovia.utils.WebViewConfig
import com.norvovia.viewmodel.HomeViewModel
import kotlinx.coroutines.launch
import views.ViewUtils

class TbsMessageFragment :
    BaseTbsWebViewFragment<HomeViewModel, FragmentTbsMessageBinding>() {

    companion object {
        /**
         * A null url is allowed; the fragment then takes its link from the room flow instead.
         */
        fun newInstance(url: String? = null): TbsMessageFragment {
            return TbsMessageFragment().apply {
                arguments = Bundle().apply {
                    putString("url", url)
                }
            }
        }
    }

    override fun refreshLayout(): SmartRefreshLayout? {
        return null
    }

    override fun userAgentSuffix(): String {
        // Appends a marker token, padded with spaces, to the base user agent so the loaded page
        // can detect it.
        return super.userAgentSuffix() + " hideMainBottomMenu "
    }

    /**
     * Last room for which the argument URL was loaded or refreshed; compared by equality to detect
     * a room switch.
     */
    private var roomInfo: MainLiveRoomInfo? = null

    /** 待加载消息页所对应的房间信息 */
    private var pendingRoomInfo: MainLiveRoomInfo? = null

    private fun readUrlArgument(): String? = arguments?.getString("url")

    /**
     * The argument is read once, so later changes to arguments are not seen.
     */
    private val urlLazy: Lazy<String?> = lazy { readUrlArgument() }

    private fun getUrl(): String? = urlLazy.value

    /** 状态为 "0" 时隐藏红点，否则显示 */
    fun resumeWebView(state: String?) {
        // Only the exact string "0" hides the dot; null or any other value shows it.
        if (state == "0") {
            ViewUtils.setVisible(binding.redDot, false)
        } else {
            ViewUtils.setVisible(binding.redDot, true)
        }
    }

    override fun onMessageEvent(event: MessageEvent<Any>) {
        super.onMessageEvent(event)
        // Runs after the base handling, then reloads the page for this event code.
        if (event.code == 655366) {
            toRefresh()
        }
    }

    override fun getViewModelStoreOwner(): ViewModelStoreOwner {
        // Hands the host activity over as the ViewModelStoreOwner rather than this fragment.
        return requireActivity()
    }

    override fun createWebView(): WebView {
        return binding.webView
    }

    override fun getViewModelClass(): Class<HomeViewModel> = HomeViewModel::class.java

    override fun inflateBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentTbsMessageBinding {
        return FragmentTbsMessageBinding.inflate(inflater, container, false)
    }

    override fun initData() {
        super.initData()
        // url 有效直接用
        val url = getUrl()
        // Any URL starting with "http" (https included) counts; the room is snapshotted so the
        // same room arriving in the collector below does not reload a second time.
        if (url != null && url.startsWith("http")) {
            loadUrl(getUrl())
            roomInfo = LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value
        }
        viewLifecycleOwner.lifecycleScope.launch {
            LiveRoomsSwitchUtils.mLiveRoomInfoFlow.collect { info ->
                // 每次新的 room 值到来，清空旧的待处理房间信息
                pendingRoomInfo = null
                viewModel.pendingUrl = ""

                // A null room or an empty user id stops here and leaves nothing pending.
                if (info == null) return@collect
                val setting = info.mNavSetting
                if (VzanSPUtils.getUserId().isEmpty()) return@collect
                val url = getUrl()
                // In argument-URL mode the room's own link is ignored, and only a room change
                // refreshes the page.
                if (url != null && url.startsWith("http")) {
                    // 比较房间是否变化，有变化才重新加载
                    if (info != roomInfo) {
                        roomInfo = info
                        toRefresh()
                    }
                    return@collect
                }

                if (setting == null) return@collect
                val messageLink = setting.messageLink ?: return@collect
                // 只有导航设置允许时才加载
                if (!MessageFragment.shouldShowMessageLink(setting)) return@collect

                // pageResumed is flipped in onResume and onPause, so while paused the link waits
                // for onResume.
                if (viewModel.pageResumed) {
                    loadUrl(messageLink)
                } else {
                    // 暂不加载，记录待加载的 URL
                    pendingRoomInfo = info
                    viewModel.pendingUrl = messageLink
                }
            }
        }

        lifecycleScope.launch {
            viewModel.applyInsetsSharedFlow.collect { applyWindowInsetsBean ->
                LogUtils.log("=====left==mApplyWindowInsetsFlow=====insets===" + applyWindowInsetsBean.insets)
                val insets = applyWindowInsetsBean.insets
                val insetsLayoutMainContentCompat =
                    insets.getInsets(WindowInsetsCompat.Type.systemBars())
                // 从insets获取 IME 的状态信息
                val imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime())
                // 从insets获取 IME 的边距
                val imeBottomInset = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
                val navBarbottom =
                    insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
                val navBarTop = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).top

                LogUtils.log(
                    "=====left==" + insetsLayoutMainContentCompat.left + "===" +
                            insetsLayoutMainContentCompat.right + "=====navBarbottom=" + navBarbottom +
                            "navBarTop:" + navBarTop + "========" + webViewModel.pathCache
                )
                // With the keyboard shown, bottom padding is ime inset minus 60dp minus nav bar
                // height, e.g. 900 - 180 (density 3) - 120 = 600 px.
                binding.root.setPadding(
                    insetsLayoutMainContentCompat.left,
                    insetsLayoutMainContentCompat.top,
                    insetsLayoutMainContentCompat.right,
                    // 键盘弹出时，底部间距按键盘高度计算
                    if (imeVisible) imeBottomInset - WebViewConfig.dp2px(requireActivity(), 60f) - navBarbottom
                    else navBarTop
                )
            }
        }
    }

    override fun initView() {
        binding.ivBack.setOnClickListener {
            requireActivity().onBackPressed()
        }

        binding.btnGesture.setOnClickListener {
            viewClient
        }

        // Consumes taps so they do not reach views under the title bar.
        binding.titleBar.setOnClickListener {
            // 仅消费点击
        }

        binding.ivRefresh.setOnClickListener {
            toRefresh()
        }
        binding.ivRefresh.setImageResource(R.mipmap.icon_manage_refresh)
    }


    override fun onLoadProgress(progress: Int) {

    }

    override fun onTitleChanged(title: String) {
        binding.tvTitle.text = title
    }

    override fun onUIRefresh(tag: Any) {

    }

    override fun onUrlChanged(url: String) {
        // The "T: " prefix marks the URL, and the label is only made visible through showIfDebug.
        binding.tvUrl.text = "T: $url"
        showIfDebug(binding.tvUrl)
    }

    override fun onPause() {
        super.onPause()
        // Makes later room emissions defer their link instead of loading it.
        viewModel.pageResumed = false
    }

    override fun onResume() {
        super.onResume()
        viewModel.pageResumed = true
        // 处理积压的房间事件：只处理用户当前停留的房间
        val pendingUrl = viewModel.pendingUrl
        val pendingRoom = pendingRoomInfo

        pendingRoomInfo = null
        viewModel.pendingUrl = ""

        val currentRoom = LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value
        // Skips when nothing is pending or the user has switched rooms since the link was parked;
        // rooms are compared by equality with the flow's current value.
        if (pendingUrl.isNullOrEmpty()
            || pendingRoom == null
            || pendingRoom != currentRoom
        ) return

        // 检查 url
        val url = getUrl()
        // An argument URL always takes precedence over a parked room link.
        if (url != null && url.startsWith("http")) return
        loadUrl(pendingUrl)
    }
}
