/*
 * Shows a web shop page for the current live room, loading the room's shop link only when a user
 * id is stored and the page is resumed. A collector on LiveRoomsSwitchUtils.mLiveRoomInfoFlow
 * either loads the link at once or parks it. onResume loads a parked link only if its room is
 * still the current one, and onPause and onResume keep the view model's pageResumed flag in step.
 * A second collector turns window insets into root padding so content clears the system bars and
 * the keyboard. The base class drives the web view and calls the overrides here for the container,
 * title, URL and refresh layout.
 */
package com.norvovia.ui.fragment

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.lifecycleScope
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.vellevik.lib_base.bean.BottomNaviGaSettingBean
import com.vellevik.lib_base.bean.MessageEvent
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.bean.MainLiveRoomInfo
import com.norvovia.databinding.FragmentMainMallBinding
import com.norvovia.ui.web.BaseWebViewFragment
import com.norvovia.utils.LiveRoomsSwitchUtils
import com.norvovia.utils.WebViewConfig
import com.norvovia.viewmodel.HomeViewModel
import kotlinx.coroutines.launch
import org.json.JSONException
import views.ViewUtils

class MallMainFragment : BaseWebViewFragment<HomeViewModel, FragmentMainMallBinding>() {

    /**
     * Room that produced the parked shop URL. onResume compares it with the flow's current value,
     * so a link from a room that has since been switched away from is not loaded.
     */
    private var pendingLiveRoomInfo: MainLiveRoomInfo? = null

    override fun initData() {
        super.initData()
        viewLifecycleOwner.lifecycleScope.launch {
            LiveRoomsSwitchUtils.mLiveRoomInfoFlow.collect {
                // Each emission first clears any parked link, so only the latest room can be
                // loaded later, even when this emission returns early.
                pendingLiveRoomInfo = null
                viewModel.pendingShopUrl = ""
                it ?: return@collect
                val navSettingBean = it.mNavSetting
                // Without a stored user id nothing is loaded, and the parked state stays cleared.
                if (VzanSPUtils.getUserId().isEmpty()) {
                    return@collect
                }
                if (navSettingBean != null) {
                    // A null shopLink ends handling without changing the no-shop layout.
                    val url = navSettingBean.shopLink ?: return@collect
                    val showShop = shouldShowShop(navSettingBean)
                    if (showShop) {
                        if (viewModel.pageResumed) {
                            loadUrl(url)
                        } else {
                            // Not visible yet: remember the room and load the link in onResume
                            pendingLiveRoomInfo = it
                            viewModel.pendingShopUrl = url
                        }
                    }
                    // The no-shop layout is shown whenever the link is empty, whether or not
                    // shouldShowShop allowed a load.
                    ViewUtils.setVisible(binding.layoutNoShop, url.isEmpty())
                }
            }
        }

        lifecycleScope.launch {
            //onApplyWindowInsets的回调体现
            viewModel.applyInsetsSharedFlow.collect {
                val systemBars = it.insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                )
                val keyboardVisible =
                    it.insets.isVisible(WindowInsetsCompat.Type.ime())
                val keyboardHeight =
                    it.insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
                val keyboardVisible2 =
                    it.insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
                val keyboardVisible3 =
                    it.insets.getInsets(WindowInsetsCompat.Type.navigationBars()).top

                // With the keyboard up, bottom padding is the IME inset minus 60dp minus the
                // navigation bar's bottom inset. For example, 900 - 180 (60dp at density 3) - 120
                // = 600. Otherwise it is the navigation bars' top inset.
                binding.root.setPadding(
                    systemBars.left,
                    systemBars.top,
                    systemBars.right,
                    if (keyboardVisible) keyboardHeight - WebViewConfig.dp2px(
                        requireActivity(), 60.00f
                    ) - keyboardVisible2 else keyboardVisible3
                )
            }
        }
    }

    override fun setClickListeners() {
        binding.ivBack.setOnClickListener {
            handleBackClick(it)
        }
    }


    private fun handleBackClick(view: View) {
        activity?.onBackPressedDispatcher?.onBackPressed()
    }

    override fun onPageStarted(view: WebView?, p1: String?, p2: Bitmap?) {

        super.onPageStarted(view, p1, p2)
        LogUtils.log(LOG_TAG, "onPageStarted p1 = $p1")

        // The back button is hidden for URLs containing SORT_INDEX_URL_MARKER and shown for any
        // other URL, including null.
        ViewUtils.setVisible(binding.ivBack, p1?.contains(SORT_INDEX_URL_MARKER) != true)
    }

    override fun onLoadUrlStarted(url: String) {
        binding.tvUrl.text = url
        applyDebugVisibility(binding.tvUrl)
    }

    @Throws(JSONException::class)
    override fun onMessageEvent(event: MessageEvent<Any?>) {
        super.onMessageEvent(event)
        when (event.code) {
            // Event code 655368 triggers toRefresh(false) on the fragment's lifecycle scope.
            655368 -> {
                lifecycleScope.launch {
                    toRefresh(false)
                }
            }
        }
    }

    override fun getViewModelClass(): Class<HomeViewModel> {
        return HomeViewModel::class.java
    }


    override fun onPause() {
        super.onPause()
        viewModel.pageResumed = false
    }

    override fun onResume() {
        super.onResume()
        viewModel.pageResumed = true
        val it = viewModel.pendingShopUrl
        val old = pendingLiveRoomInfo
        // Parked state is cleared before the check, so a parked link is loaded at most once.
        pendingLiveRoomInfo = null
        viewModel.pendingShopUrl = ""

        val new = LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value

        // Loads only when a link was parked and its room still equals the flow's current value.
        if (!it.isNullOrEmpty() && old != null && old == new) {
            loadUrl(it)
        }
    }

    companion object {
        const val SORT_INDEX_URL_MARKER = "#/SortIndex/"
        const val LOG_TAG = "MallMain===>"

        fun createFragment(): MallMainFragment {
            return MallMainFragment()
        }

        /**
         *是否显示 商城 界面
         */
        fun shouldShowShop(
            navSettingBean: BottomNaviGaSettingBean? = LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value?.mNavSetting
        ): Boolean {
            if (navSettingBean == null) {
                return false
            }
            // True only when openDecoration is exactly false and shopLink is non-empty. For
            // example, false with a link gives true, while a null or true openDecoration gives
            // false.
            return !(navSettingBean.openDecoration != false || navSettingBean.shopLink.isNullOrEmpty())
        }
    }

    override fun getWebContainer(): ViewGroup = binding.ll
    override fun onTitleChanged(title: String) {
        binding.tvTitle.text = title
    }

    override fun getRefreshLayout(): SmartRefreshLayout = binding.refreshLayout

    override fun getViewModelStoreOwner(): ViewModelStoreOwner = requireActivity()

    override fun inflateBinding(
        inflater: LayoutInflater, container: ViewGroup?
    ): FragmentMainMallBinding {
        return FragmentMainMallBinding.inflate(inflater, container, false)
    }
}
