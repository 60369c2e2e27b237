/*
 * Hosts a shop page in a TBS WebView under a top bar of back, switch, mall and scan buttons, on
 * top of BaseTbsWebViewFragment's loading and refresh logic. initView registers the two activity
 * launchers, builds the quick-switch controller and wires the buttons. initData then collects
 * several flows: room info reloads the page, audit state and app settings toggle buttons, window
 * insets pad the root view, and scan-app intents trigger a refresh. The HomeViewModel is scoped to
 * the activity, so the inset flow is shared with whatever else uses that activity's store.
 */
package com.norvovia.ui.web.tbs

import permission.PermissionMessage
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.lifecycleScope
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.tencent.smtt.sdk.WebView
import com.vellevik.lib_base.bean.MessageEvent
import com.vellevik.lib_base.utils.ClickThrottle
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.R
import com.norvovia.bean.MainLiveRoomInfo
import com.norvovia.databinding.FragmentTbsShopMainBinding
import com.norvovia.ui.home.ShopLiveQuickSwitchController
import com.norvovia.ui.home.ShopLiveSwitchActivity
import com.norvovia.ui.web.utils.H5CacheFirstPageRefreshUtils
import com.norvovia.ui.web.utils.H5CacheServerDataSwitchHelper
import com.norvovia.utils.IntentUtils
import com.norvovia.utils.LiveRoomsSwitchUtils
import com.norvovia.utils.LoginUtils
import com.norvovia.utils.WebViewConfig
import com.norvovia.viewmodel.HomeViewModel
import com.hjq.permissions.XXPermissions
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import views.ViewUtils

class TbsShopMainFragment : BaseTbsWebViewFragment<HomeViewModel, FragmentTbsShopMainBinding>() {
    /** 快速切换控制器 */
    private lateinit var quickSwitchController: ShopLiveQuickSwitchController

    override fun inflateBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentTbsShopMainBinding {
        return FragmentTbsShopMainBinding.inflate(inflater, container, false)
    }

    fun onOffsetChanged(value: Int) {
    }

    /**
     * The first argument is the inverse of H5CacheFirstPageRefreshUtils.isNewSession at the moment
     * the base class asks for the helper.
     */
    override fun createCacheSwitchHelper(): H5CacheServerDataSwitchHelper {
        return H5CacheServerDataSwitchHelper(
            !H5CacheFirstPageRefreshUtils.isNewSession,
            true
        )
    }

    /** 切换直播间跳转回调 */
    private val switchLauncher by lazy {
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        }
    }

    /**
     * A missing result or an absent "scan_result" extra is ignored. Otherwise the scanned text
     * goes to webViewModel.onScanQrcode.
     */
    private val scanLauncher by lazy {
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            val stringExtra = it.data?.getStringExtra("scan_result")
            stringExtra?.let {
                LogUtils.log("===========scan_result======$stringExtra")
                webViewModel.onScanQrcode(this, stringExtra)
            }
        }
    }

    /**
     * Appends the decoration markers only when LiveRoomsSwitchUtils.isOpenDecoration() is true.
     * Otherwise the user agent gets no extra suffix.
     */
    override fun userAgentSuffix(): String {
        var s = ""
        if (LiveRoomsSwitchUtils.isOpenDecoration()) {
            s += " isHomeDecorate  hideMainBottomMenu  "
        }

        return s
    }

    override fun getViewModelClass(): Class<HomeViewModel> {
        return HomeViewModel::class.java
    }

    /**
     * Returning the activity makes the HomeViewModel shared with the activity and its other
     * fragments, not private to this fragment.
     */
    override fun getViewModelStoreOwner(): ViewModelStoreOwner {
        return requireActivity()
    }


    override fun initView() {
        // Reading the lazy launchers here forces registerForActivityResult to run during view
        // setup. Registering on a first click, after the fragment has started, would be rejected
        // by the AndroidX lifecycle check.
        switchLauncher
        scanLauncher
        quickSwitchController = ShopLiveQuickSwitchController(
            this,
            root = binding.root,
            topBar = binding.rlTop,
            onViewAll = { openSwitchActivity() }
        )
        // The controller starts hidden. Its "view all" action opens the same switch activity as
        // btnSwitch.
        quickSwitchController.hide()

        binding.btnBack.setOnClickListener {
            onBackClick(it)
        }
        binding.btnSwitch.setOnClickListener {
            onSwitchClick(it)
        }
        ViewUtils.setVisible(binding.btnMall, true)
        binding.btnMall.setOnClickListener {
            onMallClick(it)
        }

        // Applies the stored settings and audit flag once, before the flows in initData deliver
        // fresh values.
        updateButtonVisibility()

        binding.btnScan.setOnClickListener {
            onScanClick(it)
        }
    }

    /**
     * 商城按钮点击事件
     * */
    private fun onMallClick(v: View) {
        // Taps inside the 200 ms throttle window are dropped.
        if (ClickThrottle.isThrottled(200)) return
        val mallUrl =
            LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value?.mShopSwitch?.mallUrl
        if (!mallUrl.isNullOrBlank()) {
            loadUrl(mallUrl)
        } else {
            // 没有商城地址时切换到当前直播间，直播间id为空时使用"0"
            lifecycleScope.launch {
                // getZBId runs inside a coroutine, and a blank id is replaced by "0" before
                // doSwitch.
                val zbId = LiveRoomsSwitchUtils.getZBId()
                LiveRoomsSwitchUtils.doSwitch(if (zbId.isBlank()) "0" else zbId)
            }
        }
    }

    /**
     * 扫码按钮点击事件，申请相机权限后跳转扫码
     * */
    private fun onScanClick(v: View) {
        XXPermissions.with(requireActivity())
            .permission("android.permission.CAMERA")
            .interceptor(PermissionMessage(R.string.base_web_scan_permission_request))
            .request { _, all ->
                if (!all) return@request
                // The scanner opens only when every requested permission was granted. A partial or
                // denied grant does nothing.
                startQrScan()
            }
    }

    /**
     * 跳转二维码
     * */
    private fun startQrScan() {
        scanLauncher.launch(
            IntentUtils.startQRCodeScan(
                requireActivity()
            )
        )
    }

    override fun onWebPageStarted(view: WebView, title: String?, favicon: Bitmap?) {
        super.onWebPageStarted(view, title, favicon)
        // The back button is hidden whenever the value passed as title contains U. A null title
        // leaves it visible.
        val isShow = title?.contains(U) != true//商铺主页禁止退出
        ViewUtils.setVisible(binding.btnBack, isShow)
    }

    override fun onUrlChanged(url: String) {
        binding.tvUrl.text = "T: $url"
        // The URL label is shown only through showIfDebug.
        showIfDebug(binding.tvUrl)
    }

    override fun onTitleChanged(title: String) {
        binding.tvTitle.text = title
        LogUtils.logWithTag(logTag, "setTitle = ${binding.tvTitle.text}")
    }

    override fun initData() {
        super.initData()

        // This collector is tied to the view lifecycle, so it stops when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            LoginUtils.appBasicSettingFlow.collect {
                updateButtonVisibility()
            }
        }
        // Holds the last room info applied, so that repeated emissions of an equal value do not
        // reload the page.
        var lastRoomInfo: MainLiveRoomInfo? = null
        viewLifecycleOwner.lifecycleScope.launch {
            LiveRoomsSwitchUtils.mLiveRoomInfoFlow.collect {
                // Null emissions are skipped. An unchanged room keeps the current page and
                // back-button state.
                if (it != null && it != lastRoomInfo) {
                    lastRoomInfo = it
                    val shopSwitch = it.mShopSwitch
                    //小铺头部 tabutton
                    ViewUtils.setVisible(binding.btnBack, false)
                    // The no-mall image shows when mallUrl is null or empty, and loadUrl is still
                    // called with that value.
                    ViewUtils.setVisible(binding.ivNoMall, shopSwitch?.mallUrl.isNullOrEmpty())
                    loadUrl(shopSwitch?.mallUrl)
                }
            }
        }
        lifecycleScope.launch { // launch a new coroutine in background and continue
            LiveRoomsSwitchUtils.mAuditVersionFlow.collect {
                // Passes the emitted audit flag explicitly instead of the stored default.
                updateButtonVisibility(it)
            }
        }
        lifecycleScope.launch {
            viewModel.apply {
                applyInsetsSharedFlow.collect {
                    LogUtils.log("=====left==mApplyWindowInsetsFlow=====insets===${it.insets}")
                    val systemBars = it.insets.getInsets(WindowInsetsCompat.Type.systemBars())
                    // When the IME is visible, the bottom padding is the IME height minus the
                    // dp2px(60f) result minus the navigation-bar bottom inset. Otherwise it is the
                    // navigation-bar top inset. For example, with IME 900, dp2px 180 and nav
                    // bottom 120, the padding is 600.
                    val isVisible = it.insets.isVisible(WindowInsetsCompat.Type.ime())
                    val imeHeight = it.insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
                    var navBarbottom =
                        it.insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
                    var navBarTop =
                        it.insets.getInsets(WindowInsetsCompat.Type.navigationBars()).top
                    LogUtils.log("=====left==${systemBars.left}===${systemBars.right}=====navBarbottom=${navBarbottom}navBarTop:${navBarTop}========${webViewModel.pathCache}")
                    binding.root.updatePadding(
                        left = systemBars.left, top = systemBars.top,
                        right = systemBars.right,
                        bottom = if (isVisible) imeHeight - WebViewConfig.dp2px(requireActivity(), 60f) - navBarbottom else navBarTop
                    )
                }
            }
        }

        lifecycleScope.launch {
            IntentUtils.mIntentScanAppCodeFlow.collect {
                // Every emission from the scan-app flow reloads the page through toRefresh.
                toRefresh()
            }
        }
    }

    /**
     * 显示/隐藏按钮
     * @param isAuditVersion 是否审核版本
     */
    private fun updateButtonVisibility(isAuditVersion: Boolean = VzanSPUtils.isAuditVersion) {
        val setting = VzanSPUtils.appBasicSetting
        ViewUtils.setVisible(
            binding.btnScan,
            setting.shouldShowTopScan(true)
        )
        // The switch button shows only when not in audit mode and topTabSwitchZbOpen is 1 or -1.
        // Audit mode, or a value of 0, hides it.
        val isAuditOrNotZbOpen =
            !isAuditVersion && (setting.topTabSwitchZbOpen == 1 || setting.topTabSwitchZbOpen == -1)
        //直播开关为1或-1时显示,审核隐藏
        ViewUtils.setVisible(binding.btnSwitch, isAuditOrNotZbOpen)
    }

    /**
     * 打开直播间切换Activity
     */
    private fun openSwitchActivity() {
        switchLauncher.launch(ShopLiveSwitchActivity.createIntent(requireActivity()))
    }

    /**
     * 返回按钮点击事件
     */
    private fun onBackClick(view: View) {
        // When the WebView has no history, the click does nothing.
        if (binding.webView.canGoBack()) {
            binding.webView.goBack()
        }
    }

    /**
     * 切换按钮点击事件
     */
    private fun onSwitchClick(view: View) {
        switchLauncher.launch(ShopLiveSwitchActivity.createIntent(requireActivity()))
    }

    override fun createWebView(): WebView {
        return binding.webView
    }

    override fun refreshLayout(): SmartRefreshLayout {
        return binding.refreshLayout
    }


    override fun onResume() {
        super.onResume()
        // paused mirrors the resume/pause callbacks and is publicly readable but only writable
        // here.
        paused = false
    }

    var paused = false
        private set

    override fun onPause() {
        super.onPause()
        paused = true
    }

    override fun onMessageEvent(event: MessageEvent<Any>) {
        super.onMessageEvent(event)
        when (event.code) {
            // On this event code, the page refreshes after a 300 ms delay in lifecycleScope.
            655368 -> {
                lifecycleScope.launch {
                    delay(300)
                    toRefresh()
                }
            }
        }
    }

    companion object {
        const val T = "ShopMain===>"
        /**
         * Compared against the title in onWebPageStarted to hide the back button.
         */
        const val U = "#/FixupIndex/"
        fun newInstance(): TbsShopMainFragment {
            return TbsShopMainFragment()
        }
    }
}
