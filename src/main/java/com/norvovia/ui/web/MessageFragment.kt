/*
 * Shows a web page for the current live room's messages, sharing HomeViewModel with the host
 * activity. If the "url" argument starts with http, initData loads it at once and the page is
 * refreshed whenever a different room arrives. Otherwise RoomInfoCollector takes the room's
 * message link and loads it while the page is resumed. If the page is not resumed, it stores the
 * room in pendingRoomInfo and the link in viewModel.pendingMessageLink, and onResume loads it
 * later. InsetsCollector turns window insets published by the view model into root padding.
 */
package com.norvovia.ui.web

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelStoreOwner
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import androidx.lifecycle.lifecycleScope
import com.vellevik.lib_base.bean.BottomNaviGaSettingBean
import com.vellevik.lib_base.bean.MessageEvent
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.R
import com.norvovia.bean.ApplyWindowInsetsBean
import com.norvovia.bean.MainLiveRoomInfo
import com.norvovia.databinding.FragmentMainMessageBinding
import com.norvovia.utils.LiveRoomsSwitchUtils
import com.norvovia.utils.WebViewConfig
import com.norvovia.viewmodel.HomeViewModel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import views.ViewUtils

/**
 * 消息Fragment。
 * - 显示标题栏。
 * - 实时获取直播间信息，获取webView链接后加载。
 */
class MessageFragment : BaseWebViewFragment<HomeViewModel, FragmentMainMessageBinding>() {


    override fun initData() {
        super.initData()
        val url = url
        // Only an argument starting with "http" counts as a fixed page. Recording the current room
        // here means the collector's first emission, for the same room, does not trigger an extra
        // refresh.
        if (url?.startsWith("http") == true) {
            loadUrl(url)
            currentRoomInfo = LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value
        }
        // Bound to the view lifecycle, so room updates stop when the view is destroyed and restart
        // with a new view.
        viewLifecycleOwner.lifecycleScope.launch {
            LiveRoomsSwitchUtils.mLiveRoomInfoFlow.collect(RoomInfoCollector(this@MessageFragment))
        }

        lifecycleScope.launch {
            viewModel.applyInsetsSharedFlow.collect(InsetsCollector(this@MessageFragment))
        }
    }

    override fun initView() {
        binding.ivBack.setOnClickListener { activity?.onBackPressedDispatcher?.onBackPressed() }
        binding.tvReload.setOnClickListener { toRefresh(false) }
        binding.ivRefresh.setOnClickListener { toRefresh(false) }
        binding.ivRefresh.setImageResource(R.mipmap.icon_manage_refresh)
    }

    override fun onTitleChanged(title: String) {
        binding.tvTitle.text = title
    }

    override fun onUIRefresh(tag: Any) {
    }

    override fun onUrlReady(url: String?) {
        // The string "0" hides the title bar. Any other value, null included, shows it.
        if ("0" == url) {
            ViewUtils.setVisible(binding.clTitleBar, false)
        } else {
            ViewUtils.setVisible(binding.clTitleBar, true)
        }
    }

    override fun getViewModelClass(): Class<HomeViewModel> {
        return HomeViewModel::class.java
    }

    override fun getViewModelStoreOwner(): ViewModelStoreOwner {
        //关键，使用宿主（主Activity）的ViewModel
        return requireActivity()
    }

    private val url: String?
        get() = urlLazy.value

    override fun inflateBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentMainMessageBinding {
        return FragmentMainMessageBinding.inflate(inflater, container, false)
    }

    override fun getWebContainer(): ViewGroup {
        return binding.ll
    }

    override fun getRefreshLayout(): SmartRefreshLayout? {
        return null
    }

    //当前直播间信息和待切换直播间信息
    private var currentRoomInfo: MainLiveRoomInfo? = null
    private var pendingRoomInfo: MainLiveRoomInfo? = null

    /**
     * Reads the "url" argument once, on first access, and keeps that value for the fragment's
     * lifetime.
     */
    private val urlLazy = lazy { arguments?.getString("url") }

    override fun onPageStarted(view: WebView?, p1: String?, p2: Bitmap?) {
        super.onPageStarted(view, p1, p2)
        LogUtils.log(TAG, "onPageStarted p1 = $p1")
    }

    override fun onLoadUrlStarted(url: String) {
        binding.tvUrl.text = (url)
        applyDebugVisibility(binding.tvUrl)
    }

    override fun onMessageEvent(messageEvent: MessageEvent<Any?>) {
        super.onMessageEvent(messageEvent)
        // For an event with this code, the page reloads inside a coroutine.
        if (messageEvent.code == 655368) {
            lifecycleScope.launch {
                toRefresh(false)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // RoomInfoCollector reads this flag to choose between loading a link now and storing it
        // for onResume.
        viewModel.pageResumed = false
    }

    override fun onResume() {
        super.onResume()
        viewModel.pageResumed = true
        val url = viewModel.pendingMessageLink
        val tempInfo = pendingRoomInfo
        // Both stored values are cleared before the check, so a stored link is used at most once.
        pendingRoomInfo = null
        viewModel.pendingMessageLink = ""
        val currentInfo = LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value
        //Url不为空，没有切换直播间。
        if (!url.isNullOrEmpty() && tempInfo != null && tempInfo == currentInfo) {
            // A fixed http argument URL takes priority, so a stored link is never loaded over it.
            if (this.url?.startsWith("http") != true) {
                loadUrl(url)
            }
        }
    }

    //视图已经创建。缓存并处理当前直播间信息。
    inner class RoomInfoCollector(private val fragment: MessageFragment) :
        FlowCollector<MainLiveRoomInfo?> {
        override suspend fun emit(value: MainLiveRoomInfo?) {
            handleRoomInfo(value)
        }

        private suspend fun handleRoomInfo(roomInfo: MainLiveRoomInfo?) {
            val w = fragment
            // Every emission first discards any stored link, so a link from an earlier room cannot
            // be loaded after a switch.
            w.pendingRoomInfo = null
            w.viewModel.pendingMessageLink = ""
            if (roomInfo == null) return
            val bean = roomInfo.mNavSetting
            val isLogged = VzanSPUtils.getUserId().isNotEmpty()
            // An empty user id means no one is logged in, so nothing is loaded and the stored
            // state stays cleared.
            if (!isLogged) return
            //直播间切换
            if (w.url?.startsWith("http") == true) {
                if (roomInfo != w.currentRoomInfo) {
                    w.currentRoomInfo = roomInfo
                    w.toRefresh(false)
                }
                return
            }
            //处理初次链接
            if (bean != null) {
                val messageLink = bean.messageLink
                if (messageLink != null) {
                    // The link is shown only when openDecoration is false and the link is
                    // non-empty.
                    if (shouldShowMessageLink(bean)) {
                        // If the page is not resumed, the room and link are stored so onResume can
                        // check the room before loading.
                        val switched = w.viewModel.pageResumed
                        if (switched) {
                            w.loadUrl(messageLink)
                        } else {
                            w.pendingRoomInfo = roomInfo
                            w.viewModel.pendingMessageLink = messageLink
                        }

                    }
                    //链接为空
                    ViewUtils.setVisible(w.binding.llEmpty, messageLink.isEmpty())
                }
            }
        }
    }

    inner class InsetsCollector(private val fragment: MessageFragment) :
        FlowCollector<ApplyWindowInsetsBean> {
        override suspend fun emit(value: ApplyWindowInsetsBean) {
            applyInsets(value)
        }

        /**
         * Bottom padding uses the navigation bars' top inset, unless the keyboard is visible. In
         * that case it is the IME bottom minus 60 dp (via dp2px) minus the navigation bar bottom.
         * For example, 900 − 180 − 120 gives 600 px.
         */
        suspend fun applyInsets(bean: ApplyWindowInsetsBean) {
            val systemInsets = bean.insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val isImeVisible = bean.insets.isVisible(WindowInsetsCompat.Type.ime())
            val imeBottom = bean.insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            val dockedBottomHeight =
                bean.insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            var keyboardHeight = bean.insets.getInsets(WindowInsetsCompat.Type.navigationBars()).top

            if (isImeVisible) {
                keyboardHeight = imeBottom - WebViewConfig.dp2px(
                    fragment.requireActivity(),
                    60f
                ) - dockedBottomHeight
            }
            fragment.binding.root.setPadding(
                systemInsets.left, systemInsets.top,
                systemInsets.right, keyboardHeight
            )
        }

    }

    override fun getUserAgentSuffix(): String {
        return super.getUserAgentSuffix() + " hideMainBottomMenu "
    }

    companion object {
        private const val TAG = "MessageFragment===>"
        const val SORT_INDEX_PREFIX = "#/SortIndex/"

        /**
         * A null url is stored as is, and then initData loads nothing until a room emits a message
         * link.
         */
        fun newInstance(url: String? = null): MessageFragment {
            val f = MessageFragment()
            val arguments = Bundle().apply {
                putString("url", url)
            }
            f.arguments = arguments
            return f
        }


        /**
         * Called without an argument, it checks the current room's navigation settings. A null
         * room or null settings returns false.
         */
        fun shouldShowMessageLink(
            bean: BottomNaviGaSettingBean? = LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value?.mNavSetting
        ): Boolean {
            return bean != null && bean.openDecoration == false
                    && !bean.messageLink.isNullOrEmpty()
        }
    }
}
