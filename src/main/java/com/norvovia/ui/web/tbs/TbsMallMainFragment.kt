/*
 * Hosts a shop page in a TBS WebView whose address comes from the shared live-room flow. A shop
 * URL is loaded at once while the page is resumed, otherwise it is parked until onResume. The
 * pageResumed flag lives in HomeViewModel, taken from the activity's store, so fragments sharing
 * that activity see the same flag. An insets flow sets the root padding, URL checks show or hide
 * the back button, and a matching message event triggers a refresh.
 */
package com.norvovia.ui.web.tbs

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.lifecycleScope
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.tencent.smtt.sdk.WebView
import com.vellevik.lib_base.bean.MessageEvent
import com.vellevik.lib_base.utils.LogUtils
import com.norvovia.bean.ApplyWindowInsetsBean
import com.norvovia.bean.MainLiveRoomInfo
import com.norvovia.databinding.FragmentTbsMallMainBinding
import com.norvovia.ui.fragment.MallMainFragment
import com.norvovia.utils.LiveRoomsSwitchUtils
import com.norvovia.utils.WebViewConfig
import com.norvovia.viewmodel.HomeViewModel
import views.ViewUtils
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class TbsMallMainFragment : BaseTbsWebViewFragment<HomeViewModel, FragmentTbsMallMainBinding>() {

    companion object {
        const val TAG = "TbsMallMain ==>"
        const val SORT_INDEX_MARK = "#/SortIndex/"
        fun create(): TbsMallMainFragment = TbsMallMainFragment()
    }

    /**
     * Snapshot of the emission that deferred a shop URL, paired with viewModel.pendingShopUrl;
     * both are cleared on every emission and on every resume.
     */
    private var liveRoomInfo: MainLiveRoomInfo? = null

    override fun onMessageEvent(event: MessageEvent<Any>) {
        super.onMessageEvent(event)
        // Only this event code triggers a refresh; other codes are left to the base class.
        if (event.code == 655368) {
            lifecycleScope.launch {
                toRefresh()
            }
        }
    }

    override fun onWebPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        super.onWebPageStarted(view, url, favicon)
        // A null URL counts as not the sort index page, so the back button stays visible.
        val isSortIndex = url != null && url.contains(SORT_INDEX_MARK)
        ViewUtils.setVisible(binding.ivBack, !isSortIndex)
    }

    override fun initView() {
        binding.ivBack.setOnClickListener {
            // With no history, a tap does nothing.
            if (binding.webView.canGoBack()) binding.webView.goBack()
        }
    }

    override fun initData() {
        super.initData()
        // The live-room collector runs on the view lifecycle and stops when the view is destroyed,
        // while the insets collector runs on the fragment's own lifecycle.
        viewLifecycleOwner.lifecycleScope.launch {
            LiveRoomsSwitchUtils.mLiveRoomInfoFlow.collect(LiveRoomCollector(this@TbsMallMainFragment))
        }
        lifecycleScope.launch {
            viewModel.applyInsetsSharedFlow.collect(InsetsCollector(this@TbsMallMainFragment))
        }
    }

    override fun onUrlChanged(url: String) {
        binding.tvUrl.text = "T: $url"
        showIfDebug(binding.tvUrl)
    }

    override fun onTitleChanged(title: String) {
        binding.tvTitle.text = title
        LogUtils.log(logTag, "setTitle = ${binding.tvTitle.text}")
    }

    override fun onResume() {
        super.onResume()
        viewModel.pageResumed = true

        val url = viewModel.pendingShopUrl
        val value = liveRoomInfo
        liveRoomInfo = null
        viewModel.pendingShopUrl = ""
        val liveRoomInfo = LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value
        // Both pending fields are cleared before this check, so a deferred URL loads at most once,
        // and only if the current flow value still equals the room that deferred it.
        if (!url.isNullOrEmpty() && value != null && value == liveRoomInfo) loadUrl(url)
    }

    override fun onPause() {
        super.onPause()
        viewModel.pageResumed = false
    }

    override fun inflateBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentTbsMallMainBinding {
        return FragmentTbsMallMainBinding.inflate(inflater, container, false)
    }

    override fun refreshLayout(): SmartRefreshLayout = binding.refreshLayout

    override fun createWebView(): WebView = binding.webView

    override fun getViewModelClass(): Class<HomeViewModel> = HomeViewModel::class.java

    /**
     * Scoping to the activity shares pendingShopUrl and pageResumed with other users of this
     * HomeViewModel.
     */
    override fun getViewModelStoreOwner(): ViewModelStoreOwner = requireActivity()

    private class LiveRoomCollector(private val fragment: TbsMallMainFragment) :

        FlowCollector<MainLiveRoomInfo?> {

        override suspend fun emit(value: MainLiveRoomInfo?) {
            handleLiveRoomInfo(value)
        }

        private fun handleLiveRoomInfo(value: MainLiveRoomInfo?) {
            // Clearing first means an older deferred URL never survives a newer emission, even one
            // that is null or has no shop URL.
            fragment.liveRoomInfo = null
            fragment.viewModel.pendingShopUrl = ""
            if (value == null) return
            // A missing switch or URL returns before the empty view is touched.
            val shopUrl = value.mShopSwitch?.shopUrl ?: return
            // When the shop is not allowed, nothing loads, but the empty view is still updated
            // below.
            val isAllow = MallMainFragment.shouldShowShop(value.mNavSetting)
            if (isAllow) {
                if (fragment.viewModel.pageResumed) {
                    fragment.loadUrl(shopUrl)
                } else {
                    // not shown yet: keep the url until onResume
                    fragment.liveRoomInfo = value
                    fragment.viewModel.pendingShopUrl = shopUrl
                }
            }
            // Only an empty string shows the empty view; a non-empty URL hides it whether or not
            // it was loaded.
            val isShow = shopUrl.isEmpty()
            ViewUtils.setVisible(fragment.binding.emptyView, isShow)
        }
    }

    private class InsetsCollector(private val fragment: TbsMallMainFragment) :

        FlowCollector<ApplyWindowInsetsBean> {
        override suspend fun emit(value: ApplyWindowInsetsBean) {
            applyWindowInsets(value)
        }

        private fun applyWindowInsets(data: ApplyWindowInsetsBean) {
            val insets = data.insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val isImeVisible = data.insets.isVisible(WindowInsetsCompat.Type.ime())
            val imeBottom = data.insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            val navigation = data.insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            // When the keyboard is hidden, the top value of the navigation-bar insets becomes the
            // bottom padding.
            var result = data.insets.getInsets(WindowInsetsCompat.Type.navigationBars()).top
            fragment.binding.root.setPadding(
                insets.left,
                insets.top,
                insets.right,
                if (isImeVisible) {
                    // With the keyboard up, e.g. imeBottom 900, 60dp converting to 180 and
                    // navigation 126 gives a bottom padding of 594.
                    imeBottom - WebViewConfig.dp2px(fragment.requireActivity(), 60f) - navigation
                } else result
            )
        }
    }
}
