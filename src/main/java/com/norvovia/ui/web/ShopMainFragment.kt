/*
 * Shows the current live room's mall page inside the web container that the base fragment
 * supplies, and drives a top bar with back, home, switch and scan buttons. In initData, collectors
 * on shared flows keep the screen in step. Room-info changes load the room's mallUrl, while audit
 * and basic-setting changes work out which buttons show. Inset events re-pad the root, and
 * scan-code or message events refresh the page. initView registers both result launchers and wires
 * the buttons, and the base fragment calls back into onPageStarted, onLoadUrlStarted and
 * onTitleChanged as pages load.
 */
package com.norvovia.ui.web

import permission.PermissionMessage
import android.Manifest
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.lifecycleScope
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.vellevik.lib_base.bean.MessageEvent
import com.vellevik.lib_base.utils.ClickThrottle
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.R
import com.norvovia.bean.MainLiveRoomInfo
import com.norvovia.databinding.FragmentShopMainBinding
import com.norvovia.ui.home.ShopLiveQuickSwitchController
import com.norvovia.ui.home.ShopLiveSwitchActivity
import com.norvovia.utils.IntentUtils
import com.norvovia.utils.LiveRoomsSwitchUtils
import com.norvovia.utils.LoginUtils
import com.norvovia.utils.WebViewConfig
import com.norvovia.viewmodel.HomeViewModel
import com.hjq.permissions.XXPermissions
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONException
import ext.setVisible

/**
 * Shop home page shown in a WebView, with top bar actions for back, home, live room switch and scan.
 */
class ShopMainFragment :
    BaseWebViewFragment<HomeViewModel, FragmentShopMainBinding>() {

    /**
     * Built in initView and hidden at once; its onViewAll opens the same switch screen as the
     * switch button.
     */
    private var quickSwitchController: ShopLiveQuickSwitchController? = null

    /**
     * True between onPause and onResume; it is only written in this fragment.
     */
    var isPaused: Boolean = false

    // ==================== Launcher ====================

    private val switchLauncher by lazy {
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            // 预留：切换结果回调
        }
    }

    /**
     * Lazy, so registration happens when initView first reads it. A result with no data is
     * ignored, and only a non-null "scan_result" extra is passed on to the web view model.
     */
    private val scanLauncher by lazy {
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val intent = result.data ?: return@registerForActivityResult
            val scanResult = intent.getStringExtra("scan_result")
            if (scanResult != null) {
                LogUtils.log("===========scan_result======$scanResult")
                webViewModel.onScanQrcode(this, scanResult)
            }
        }
    }

    // ==================== init ====================

    override fun initData() {
        super.initData()

        // Tied to the view's lifecycle; each emission of the basic settings reruns updateTopBar
        // with the stored audit flag as its default.
        viewLifecycleOwner.lifecycleScope.launch {
            LoginUtils.appBasicSettingFlow.collect {
                updateTopBar()
            }
        }
        LogUtils.info(TAG, "initData")
        // Shared with the collector below to drop repeated emissions. It is set before the login
        // check, so an info skipped while no user id exists is also skipped if the same info
        // arrives again later.
        var lastRoomInfo: MainLiveRoomInfo? = null
        viewLifecycleOwner.lifecycleScope.launch {
            LiveRoomsSwitchUtils.mLiveRoomInfoFlow.collect {
                // Null values and values equal to the last one return early, so a re-emitted room
                // does not reload the page.
                if (it == null || it == lastRoomInfo) return@collect
                lastRoomInfo = it
                val switchInfo = it.mShopSwitch
                if (VzanSPUtils.getUserId().isEmpty()) return@collect
                binding.ivBack.setVisible(false)
                // With no mallUrl the empty placeholder shows, and loadUrl still runs with an
                // empty string.
                binding.ivEmpty.setVisible(switchInfo?.mallUrl.isNullOrEmpty())
                loadUrl(switchInfo?.mallUrl ?: "")
            }
        }
        // These collectors use the fragment's own lifecycleScope rather than the view's, so they
        // run until the fragment itself is destroyed.
        lifecycleScope.launch {
            LiveRoomsSwitchUtils.mAuditVersionFlow.collect {
                // Passes the emitted audit flag explicitly instead of relying on the stored
                // default.
                updateTopBar(it)
            }
        }
        lifecycleScope.launch {
            viewModel.applyInsetsSharedFlow.collect {
                LogUtils.log("=====left==mApplyWindowInsetsFlow=====insets===${it.insets}")
                val defaultBars = it.insets.getInsets(WindowInsetsCompat.Type.systemBars())
                val keyboardVisible = it.insets.isVisible(WindowInsetsCompat.Type.ime())
                val keyboardBottom = it.insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
                val navBarBottom =
                    it.insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
                val navBarTop = it.insets.getInsets(WindowInsetsCompat.Type.navigationBars()).top

                LogUtils.log(
                    "=====left==${defaultBars.left}===${defaultBars.right}" +
                            "=====navBarbottom=${navBarBottom}navBarTop:$navBarTop========${webViewModel.pathCache}",
                )
                // Left, top and right follow the system bars, while the bottom depends on the
                // keyboard. For example, with the keyboard visible, an ime bottom of 900 px, 60 dp
                // converting to 180 px and a nav bar bottom of 126 px, the bottom padding is 900 -
                // 180 - 126 = 594 px. With the keyboard hidden, the bottom padding is the
                // navigation bar's top inset.
                binding.root.setPadding(
                    defaultBars.left,
                    defaultBars.top,
                    defaultBars.right,
                    if (keyboardVisible) keyboardBottom - WebViewConfig.dp2px(
                        requireActivity(),
                        60f
                    ) - navBarBottom else navBarTop
                )
            }
        }
        lifecycleScope.launch {
            IntentUtils.mIntentScanAppCodeFlow.collect {
                // Every emission forces a refresh with true, whatever the emitted value.
                toRefresh(true)
            }
        }
    }

    override fun initView() {
        // Register both result launchers before the fragment is started
        switchLauncher
        scanLauncher
        quickSwitchController = ShopLiveQuickSwitchController(
            fragment = this,
            root = binding.root,
            topBar = binding.rlTop,
            onViewAll = {
                switchLauncher.launch(ShopLiveSwitchActivity.createIntent(requireActivity()))
            }).apply {
            hide()
        }
        binding.ivBack.setOnClickListener { view ->
            activity?.onBackPressedDispatcher?.onBackPressed()
        }
        binding.ivSwitch.setOnClickListener {
            switchLauncher.launch(ShopLiveSwitchActivity.createIntent(requireActivity()))
        }
        binding.ivHome.setVisible(true)
        binding.ivHome.setOnClickListener {
            // Taps within 200 ms of a previous throttled tap are dropped.
            if (ClickThrottle.isThrottled(200)) return@setOnClickListener
            val room = LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value
            val switchInfo = room?.mShopSwitch
            val url = switchInfo?.mallUrl
            // A blank or missing mall URL falls through to a switch instead, and an empty id is
            // sent as "0".
            if (!url.isNullOrBlank()) {
                restartWeb(url)
                return@setOnClickListener
            }
            lifecycleScope.launch {
                LiveRoomsSwitchUtils.doSwitch(LiveRoomsSwitchUtils.getZBId().ifBlank { "0" })
            }
        }
        updateTopBar()
        binding.ivScan.setOnClickListener {
            // Camera permission is asked first, with the string resource shown through the
            // interceptor. If any permission is denied, nothing happens.
            XXPermissions.with(requireActivity()).permission(Manifest.permission.CAMERA)
                .interceptor(PermissionMessage(R.string.base_web_scan_permission_request))
                .request { permissions, isAllGranted ->
                    if (!isAllGranted) return@request
                    scanLauncher.launch(IntentUtils.startQRCodeScan(requireActivity()))
                }
        }
    }

    /**
     * 更新顶部栏
     */
    private fun updateTopBar(
        isAudit: Boolean = VzanSPUtils.isAuditVersion
    ) {
        // Scan visibility comes from shouldShowTopScan(true) on the stored settings.
        with(VzanSPUtils.appBasicSetting) {
            binding.ivScan.setVisible(shouldShowTopScan(true))
            // Audit mode always hides the switch. Otherwise it shows when topTabSwitchZbOpen is 1
            // or -1, so 0 or any other value hides it.
            binding.ivSwitch.setVisible(
                if (isAudit)
                    false
                else
                    topTabSwitchZbOpen == 1 || topTabSwitchZbOpen == -1
            )
        }
    }

    override fun getViewModelClass(): Class<HomeViewModel> = HomeViewModel::class.java

    /**
     * The view model comes from the activity's store, so every fragment in that activity asking
     * for HomeViewModel gets the same instance.
     */
    override fun getViewModelStoreOwner(): ViewModelStoreOwner = requireActivity()

    override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?) =
        FragmentShopMainBinding.inflate(inflater, container, false)

    override fun onPageStarted(p0: WebView?, p1: String?, p2: Bitmap?) {
        super.onPageStarted(p0, p1, p2)
        LogUtils.info(TAG, "onPageStarted p1 = $p1")
        // Back shows on every page start except for URLs containing FIXUP_INDEX_PREFIX; a null URL
        // also shows it.
        binding.ivBack.setVisible(!(p1 != null && p1.contains(FIXUP_INDEX_PREFIX)))
    }

    override fun onLoadUrlStarted(url: String) {
        // Puts the URL in tvUrl, and applyDebugVisibility then decides whether that label is
        // shown.
        binding.tvUrl.text = url
        applyDebugVisibility(binding.tvUrl)
    }

    @Throws(JSONException::class)
    override fun onMessageEvent(event: MessageEvent<Any?>) {
        super.onMessageEvent(event)
        // Only this event code gets extra handling after the base class has handled the event; a
        // 300 ms delay runs on the fragment's scope before toRefresh.
        if (event.code == 655368) {
            LogUtils.info(TAG, "POST_MSG_REFRESH_HOME_CURRENT")
            lifecycleScope.launch {
                delay(300)
                LogUtils.info(TAG, "toRefresh")
                toRefresh()
            }
        }
    }

    // ==================== WebView 生命周期 ====================

    override fun onPause() {
        super.onPause()
        isPaused = true
    }

    override fun onResume() {
        super.onResume()
        LogUtils.info(TAG, "onResume")
        isPaused = false
    }

    // ==================== 重写基类方 ====================
    override fun getWebContainer(): ViewGroup = binding.ll

    /**
     * Returns an empty string unless decoration is open, in which case the flag string is returned
     * as is, including its leading and inner spaces.
     */
    override fun getUserAgentSuffix(): String {
        val sb = StringBuilder()
        if (LiveRoomsSwitchUtils.isOpenDecoration()) {
            sb.append(" isHomeDecorate  hideMainBottomMenu  ")
        }
        return sb.toString()
    }

    override fun onTitleChanged(title: String) {
        binding.tvTitle.text = title
        LogUtils.info(TAG, "setTitle = " + binding.tvTitle.text)
    }

    override fun getRefreshLayout(): SmartRefreshLayout {
        return binding.refreshLayout
    }


    companion object {
        const val TAG = "ShopMain===>"

        /**
         * Marker matched by contains in onPageStarted; any page URL holding it hides the back
         * button.
         */
        const val FIXUP_INDEX_PREFIX = "#/FixupIndex/"

        fun newInstance() = ShopMainFragment()
    }

}
