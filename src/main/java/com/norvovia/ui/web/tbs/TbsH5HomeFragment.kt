/*
 * Drives the X5 home page. Every non-null emission of the current live room clears any deferred
 * URL. It then loads the room's mall URL when the fragment is resumed, or stores the URL with that
 * room for onResume, which loads it only if the room is still the same. Other flows refresh the
 * top-bar icons, apply system-bar and keyboard insets to the root padding, and refresh the page
 * after an app-code scan. Click handlers open the switch page, settings, the mall and a
 * camera-permission-guarded scanner whose result goes to the web ViewModel.
 */
package com.norvovia.ui.web.tbs

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.hjq.permissions.XXPermissions
import com.norvovia.R
import com.norvovia.bean.MainLiveRoomInfo
import com.norvovia.databinding.FragmentH5HomeBinding
import com.norvovia.ui.home.ShopLiveQuickSwitchController
import com.norvovia.ui.home.ShopLiveSwitchActivity
import com.norvovia.ui.web.utils.GuardedTbsWebView
import com.norvovia.utils.IntentUtils
import com.norvovia.utils.LiveRoomsSwitchUtils
import com.norvovia.utils.LoginUtils
import com.norvovia.viewmodel.HomeViewModel
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.tencent.smtt.sdk.CookieManager
import com.tencent.smtt.sdk.WebView
import com.vellevik.lib_base.bean.MessageEvent
import com.vellevik.lib_base.utils.ClickThrottle
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.VzanSPUtils
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import permission.PermissionMessage
import views.ViewUtils

/**
 * 装修首页（X5 内核）：与 H5HomeFragment 相同的页面，WebView 换为 X5。直播间切换时加载其商城地址，
 * 宿主不在前台时延后到恢复时加载；顶部栏提供返回、设置、切换直播间、商城与扫码。
 */
class TbsH5HomeFragment : BaseTbsWebViewFragment<HomeViewModel, FragmentH5HomeBinding>() {

    companion object {
        const val LOG_TAG = "TbsH5Home===>"
        /**
         * Page URLs containing this marker hide the back button in onWebPageStarted.
         */
        const val fixupIndexMarker = "#/FixupIndex/"

        fun newInstance() = TbsH5HomeFragment()
    }

    /**
     * Its result is ignored.
     */
    private val switchLauncher by lazy {
        // Registration runs when the property is first read, which initView forces. Registering
        // after the fragment has started throws IllegalStateException.
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }
    }

    private val scanResultLauncher by lazy {
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onScanResult(it) }
    }

    private lateinit var quickSwitchController: ShopLiveQuickSwitchController

    /** 延后加载时所属的直播间，恢复时直播间未变才加载 */
    private var pendingRoomInfo: MainLiveRoomInfo? = null

    override fun getViewModelClass() = HomeViewModel::class.java

    override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?) =
        FragmentH5HomeBinding.inflate(inflater, container, false)

    /**
     * The view is added to the container with MATCH_PARENT (-1) in both directions.
     */
    override fun createWebView(): WebView = GuardedTbsWebView(requireContext()).also {
        binding.ll.addView(it, LinearLayout.LayoutParams(-1, -1))
    }

    override fun refreshLayout(): SmartRefreshLayout = binding.refreshLayout

    /**
     * The leading and trailing spaces keep the marker separated from the rest of the user agent.
     */
    override fun userAgentSuffix(): String = if (LiveRoomsSwitchUtils.isOpenDecoration()) " isHomeDecorate " else ""

    override fun onTitleChanged(title: String) {
        binding.tvActionbarTitle.text = title
    }

    override fun onUrlChanged(url: String) {
        binding.tvUrl.text = url
        showIfDebug(binding.tvUrl)
    }

    override fun setTopBarVisibleFor(isTop: String?) {
        // Only "0" hides the bar, and the quick switch is disabled with it. Null and every other
        // value show both.
        ViewUtils.setVisible(binding.rlTop, isTop != "0")
        quickSwitchController.setEnabled(isTop != "0")
    }

    override fun onMessageEvent(event: MessageEvent<Any>) {
        super.onMessageEvent(event)
        when (event.code) {
            // Sets a cookie for the current URL from the stored key and agent id, then reloads so
            // the request carries it. With no current URL, only the reload happens.
            655366 -> {
                webView?.url?.let { url ->
                    CookieManager.getInstance().setCookie(url, "app_" + VzanSPUtils.getKey() + "=" + VzanSPUtils.getAgentEncryId())
                }
                webView?.reload()
            }
            655368 -> lifecycleScope.launch {
                // Refreshes after a 300 ms pause.
                delay(300)
                toRefresh()
            }
            655378 -> webView?.reload()
        }
    }

    override fun onWebPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        super.onWebPageStarted(view, url, favicon)
        LogUtils.debug(LOG_TAG, "onPageStarted p1 = $url")
        // The back button is hidden only on URLs containing the fixup marker, and a null URL shows
        // it.
        ViewUtils.setVisible(binding.backRefresh, url?.contains(fixupIndexMarker) != true)
        val groupChat = url?.contains("/live/m/groupchat/") == true
        val shortVideo = url?.contains("/live/page/shortVideo") == true
        // Group-chat and short-video URLs keep whatever visibility the page last set. Every other
        // page load forces the bar and quick switch back on.
        if (!groupChat && !shortVideo) {
            ViewUtils.setVisible(binding.rlTop, true)
            quickSwitchController.setEnabled(true)
        }
    }

    override fun onResume() {
        super.onResume()
        viewModel.pageResumed = true
        val url = viewModel.pendingUrl
        val lastRoomInfo = pendingRoomInfo
        // The deferred URL is cleared before the check, so it is used at most once. Example: the
        // mall URL arrives for room A while paused; resuming with room A loads it, while resuming
        // after a switch to room B drops it.
        pendingRoomInfo = null
        viewModel.pendingUrl = ""
        if (url.isNotEmpty() && lastRoomInfo != null && lastRoomInfo == LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value) {
            loadUrl(url)
        }
    }

    override fun onPause() {
        super.onPause()
        viewModel.pageResumed = false
    }

    override fun initData() {
        super.initData()
        // This collector is bound to the view lifecycle, while the audit, insets and scan
        // collectors below use the fragment's lifecycle.
        viewLifecycleOwner.lifecycleScope.launch {
            LoginUtils.appBasicSettingFlow.collect { updateTopBarVisibility() }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            LiveRoomsSwitchUtils.mLiveRoomInfoFlow.collect { liveRoomInfo ->
                pendingRoomInfo = null
                viewModel.pendingUrl = ""
                // With no room or no logged-in user, nothing more happens, including no change to
                // the back button or mall hint.
                if (liveRoomInfo == null || VzanSPUtils.getUserId().isEmpty()) return@collect
                val shopSwitchBean = liveRoomInfo.mShopSwitch
                ViewUtils.setVisible(binding.backRefresh, false)
                shopSwitchBean?.mallUrl?.let { mallUrl ->
                    if (viewModel.pageResumed) {
                        loadUrl(mallUrl)
                    } else {
                        pendingRoomInfo = liveRoomInfo
                        viewModel.pendingUrl = mallUrl
                    }
                }
                // The hint shows when the room has no mall URL.
                ViewUtils.setVisible(binding.ivMallHint, shopSwitchBean?.mallUrl.isNullOrEmpty())
            }
        }
        lifecycleScope.launch {
            LiveRoomsSwitchUtils.mAuditVersionFlow.collect { updateTopBarVisibility(it) }
        }
        lifecycleScope.launch {
            viewModel.applyInsetsSharedFlow.collect { bean ->
                if (VzanSPUtils.getUserId().isEmpty()) return@collect
                // With the keyboard shown, the bottom padding is the keyboard inset minus the
                // navigation bar. For example, 900 − 120 = 780 px, so the navigation bar height is
                // not counted twice.
                val systemBars = bean.insets.getInsets(WindowInsetsCompat.Type.systemBars())
                val keyboardVisible = bean.insets.isVisible(WindowInsetsCompat.Type.ime())
                val keyboardBottom = bean.insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
                val navigationBars = bean.insets.getInsets(WindowInsetsCompat.Type.navigationBars())
                binding.root.setPadding(
                    systemBars.left, systemBars.top, systemBars.right,
                    if (keyboardVisible) keyboardBottom - navigationBars.bottom else navigationBars.top
                )
            }
        }
        lifecycleScope.launch {
            IntentUtils.mIntentScanAppCodeFlow.collect { toRefresh() }
        }
    }

    override fun initView() {
        // Reading the lazy launchers here forces their registration during setup, before the
        // fragment starts.
        switchLauncher
        scanResultLauncher
        // The controller starts hidden. Its "view all" action opens the same switch page as the
        // header button.
        quickSwitchController = ShopLiveQuickSwitchController(this, binding.root, binding.rlTop, onViewAll = ::openSwitchActivity)
            .apply { hide() }
        binding.backRefresh.setOnClickListener {
            // Clicks within 200 ms of the throttle's last accepted click are ignored.
            if (!ClickThrottle.isThrottled(200)) activity?.onBackPressedDispatcher?.onBackPressed()
        }
        ViewUtils.setVisible(binding.ivHeaderSetting, true)
        binding.ivHeaderSetting.setOnClickListener {
            if (!ClickThrottle.isThrottled(200)) IntentUtils.startSoftwareSettingsActivity(requireActivity())
        }
        binding.ivHeaderSwitch.setOnClickListener {
            if (!ClickThrottle.isThrottled(200)) openSwitchActivity()
        }
        ViewUtils.setVisible(binding.ivHeaderMall, true)
        binding.ivHeaderMall.setOnClickListener { onMallClick() }
        updateTopBarVisibility()
        binding.ivHeaderScan.setOnClickListener { onScanClick() }
    }

    private fun openSwitchActivity() {
        switchLauncher.launch(ShopLiveSwitchActivity.createIntent(requireActivity()))
    }

    private fun onMallClick() {
        if (ClickThrottle.isThrottled(200)) return
        val mallUrl = LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value?.mShopSwitch?.mallUrl
        // A null or blank mall URL triggers a switch for the current ZB id, or "0" when that id is
        // blank, instead of loading anything.
        if (mallUrl.isNullOrBlank()) {
            lifecycleScope.launch { LiveRoomsSwitchUtils.doSwitch(LiveRoomsSwitchUtils.getZBId().ifBlank { "0" }) }
        } else {
            loadUrl(mallUrl)
        }
    }

    private fun onScanClick() {
        val activity = activity ?: return
        if (!isAdded) return
        // The scanner launches only if camera access is fully granted and the fragment is still
        // added when the callback fires.
        XXPermissions.with(activity)
            .permission(android.Manifest.permission.CAMERA)
            .interceptor(PermissionMessage(R.string.base_web_scan_permission_request))
            .request { _, all ->
                if (all && isAdded) scanResultLauncher.launch(IntentUtils.startQRCodeScan(activity))
            }
    }

    private fun onScanResult(result: ActivityResult) {
        // A result without a "scan_result" extra, cancellation included, is ignored.
        val scanResult = result.data?.getStringExtra("scan_result") ?: return
        webViewModel.onScanQrcode(this, scanResult)
    }

    /**
     * Called with no argument it uses the stored audit flag; the audit flow passes its emitted
     * value instead.
     */
    private fun updateTopBarVisibility(isAudit: Boolean = VzanSPUtils.isAuditVersion) {
        val bean = VzanSPUtils.appBasicSetting
        ViewUtils.setVisible(binding.ivHeaderScan, bean.shouldShowTopScan(true))
        // The switch icon shows only outside audit mode and when topTabSwitchZbOpen is 1 or -1.
        ViewUtils.setVisible(
            binding.ivHeaderSwitch,
            !isAudit && (bean.topTabSwitchZbOpen == 1 || bean.topTabSwitchZbOpen == -1)
        )
    }
}
