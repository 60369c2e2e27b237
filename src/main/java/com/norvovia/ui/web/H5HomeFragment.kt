/*
 * Shows a web page inside the web container that BaseWebViewFragment provides, and puts a native
 * top bar above it with title, settings, room-switch, mall and scan buttons. It collects shared
 * flows for the selected live room, the basic app settings, the audit flag, window insets and
 * scan-code intents, then restarts or refreshes the page in response. If the room changes while
 * the fragment is paused, its mall URL is stored and loaded in onResume, but only if the same room
 * is still selected. Camera permission is asked before the scanner opens, and the scan result is
 * handed to webViewModel.
 */
package com.norvovia.ui.web

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.just.agentweb.AgentWebConfig
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.vellevik.lib_base.bean.MessageEvent
import com.vellevik.lib_base.utils.ClickThrottle
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.R
import com.norvovia.bean.MainLiveRoomInfo
import com.norvovia.databinding.FragmentH5HomeBinding
import com.norvovia.ui.home.ShopLiveQuickSwitchController
import com.norvovia.ui.home.ShopLiveSwitchActivity
import com.norvovia.utils.IntentUtils
import com.norvovia.utils.LiveRoomsSwitchUtils
import com.norvovia.utils.LoginUtils
import com.norvovia.viewmodel.HomeViewModel
import views.ViewUtils
import permission.PermissionMessage
import com.hjq.permissions.XXPermissions
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONException

class H5HomeFragment : BaseWebViewFragment<HomeViewModel, FragmentH5HomeBinding>() {

    companion object {
        const val LOG_TAG = "H5Home===>"
        /**
         * onPageStarted hides the back/refresh button on any URL that contains this marker.
         */
        const val fixupIndexMarker = "#/FixupIndex/"

        fun newInstance() = H5HomeFragment()
    }

    override fun getViewModelClass() = HomeViewModel::class.java
    override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?) =
        FragmentH5HomeBinding.inflate(inflater, container, false)

    /**
     * requireActivity throws IllegalStateException when the fragment is not attached, so read this
     * only while attached.
     */
    val hostActivity: FragmentActivity get() = requireActivity()

    override fun getWebContainer(): LinearLayout = binding.ll

    /**
     * Lazy, but initView reads it early, because registerForActivityResult throws if it is called
     * after the fragment has started.
     */
    val switchLauncher by lazy {
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { onSwitchResult(it) }
    }

    private val scanResultLauncher by lazy {
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { onScanResult(it) }
    }

    /**
     * Assigned in initView; onUrlReady and onPageStarted use it, so they must not run before
     * initView.
     */
    private lateinit var quickSwitchController: ShopLiveQuickSwitchController
    /**
     * Room whose mall URL was put off while paused; onResume compares it with the current room
     * before loading viewModel.pendingUrl.
     */
    private var pendingRoomInfo: MainLiveRoomInfo? = null

    override fun getRefreshLayout(): SmartRefreshLayout = binding.refreshLayout

    override fun getUserAgentSuffix(): String = StringBuilder().apply {
        if (LiveRoomsSwitchUtils.isOpenDecoration()) {
            append(" isHomeDecorate ")
        }
    }.toString()

    override fun onTitleChanged(title: String) {
        binding.tvActionbarTitle.text = title
        LogUtils.debug(LOG_TAG, "setTitle = ${binding.tvActionbarTitle.text}")
    }

    override fun onUrlReady(url: String?) {
        // Only the exact value "0" hides the top bar and turns off quick switching; any other
        // value, null included, shows both.
        if (url == "0") {
            ViewUtils.setVisible(binding.rlTop, false)
            quickSwitchController.setEnabled(false)
        } else {
            ViewUtils.setVisible(binding.rlTop, true)
            quickSwitchController.setEnabled(true)
        }
    }

    override fun onLoadUrlStarted(url: String) {
        binding.tvUrl.text = url
        applyDebugVisibility(binding.tvUrl)
    }

    @Throws(JSONException::class)
    override fun onMessageEvent(event: MessageEvent<Any?>) {
        super.onMessageEvent(event)
        when (event.code) {
            // The cookie is synced only when the web view has a URL, but the reload runs either
            // way.
            655366 -> {
                // Write the app cookie for the current page before reloading it
                webView?.url?.let { url ->
                    AgentWebConfig.syncCookie(url, "app_" + VzanSPUtils.getKey() + "=" + VzanSPUtils.getAgentEncryId())
                }
                agentWeb?.urlLoader?.reload()
            }
            655368 -> {
                lifecycleScope.launch {
                    // Waits 300 ms before refreshing; lifecycleScope cancels the wait if the
                    // fragment is destroyed first.
                    delay(300)
                    toRefresh()
                }
            }
            655378 -> {
                agentWeb?.urlLoader?.reload()
            }
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        LogUtils.debug(LOG_TAG, "onPageStarted p1 = $url")
        // Group-chat and short-video pages keep the current top-bar state; every other page makes
        // it visible again, which undoes a hide from onUrlReady.
        val insertBar = url != null && url.contains(fixupIndexMarker)
        val groupChat = url?.contains("/live/m/groupchat/") == true
        val shortVideo = url?.contains("/live/page/shortVideo") == true
        ViewUtils.setVisible(binding.backRefresh, !insertBar)
        if (!groupChat && !shortVideo) {
            ViewUtils.setVisible(binding.rlTop, true)
            quickSwitchController.setEnabled(true)
        }
    }

    override fun onResume() {
        super.onResume()
        viewModel.pageResumed = true
        // Pending state is read and then cleared before the check, so a deferred URL is used at
        // most once.
        val url = viewModel.pendingUrl
        val lastRoomInfo = pendingRoomInfo
        pendingRoomInfo = null
        viewModel.pendingUrl = ""
        val currentRoomInfo = LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value
        // Example: room A changes while paused, so A and its mall URL are stored. On resume the
        // flow still holds A, so the page restarts. If the flow now holds B, or the URL is empty,
        // nothing loads.
        if (!url.isNullOrEmpty() && lastRoomInfo != null && lastRoomInfo == currentRoomInfo) {
            restartWeb(url)
        }
    }

    override fun onPause() {
        super.onPause()
        viewModel.pageResumed = false
    }

    override fun initData() {
        super.initData()

        // The collectors here are tied to the view lifecycle; the ones from the launch further
        // down live as long as the fragment.
        viewLifecycleOwner.lifecycleScope.launch {
            LoginUtils.appBasicSettingFlow.collect {
                updateTopBarVisibility()
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            LiveRoomsSwitchUtils.mLiveRoomInfoFlow.collect { liveRoomInfo ->
                pendingRoomInfo = null
                viewModel.pendingUrl = ""
                // A null room or a missing user id stops here, after the pending state has been
                // cleared.
                if (liveRoomInfo == null) return@collect

                val shopSwitchBean = liveRoomInfo.mShopSwitch
                if (VzanSPUtils.getUserId().isEmpty()) return@collect

                ViewUtils.setVisible(binding.backRefresh, false)
                shopSwitchBean?.mallUrl?.let { mallUrl ->
                    if (viewModel.pageResumed) {
                        restartWeb(mallUrl)
                    } else {
                        pendingRoomInfo = liveRoomInfo
                        viewModel.pendingUrl = mallUrl
                    }
                }
                // The mall hint shows when there is no mall URL, whether it is null or empty.
                binding.ivMallHint.visibility = if (shopSwitchBean?.mallUrl.isNullOrEmpty()) View.VISIBLE else View.GONE
            }
        }

        lifecycleScope.launch {
            LiveRoomsSwitchUtils.mAuditVersionFlow.collect { auditVersion -> updateTopBarVisibility(auditVersion) }
        }
        lifecycleScope.launch {
            viewModel.applyInsetsSharedFlow.collect { bean ->
                LogUtils.info("=====left==mApplyWindowInsetsFlow=====insets===${bean.insets}")
                if (VzanSPUtils.getUserId().isEmpty()) return@collect
                val insetsType = bean.insets.getInsets(WindowInsetsCompat.Type.systemBars())
                val isKeyboardVisible = bean.insets.isVisible(WindowInsetsCompat.Type.ime())
                val keyBoardBottom = bean.insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
                val bottom = bean.insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
                val top = bean.insets.getInsets(WindowInsetsCompat.Type.navigationBars()).top
                LogUtils.info("=====left==${insetsType.left}===${insetsType.right}=====navBarbottom=${bottom}navBarTop:${top}========${webViewModel.pathCache}")
                // Bottom padding is the keyboard height minus the navigation-bar bottom while the
                // keyboard is visible, for example 900 − 120 = 780, and otherwise the
                // navigation-bar top inset.
                binding.root.setPadding(insetsType.left, insetsType.top, insetsType.right, if (isKeyboardVisible) keyBoardBottom - bottom else top)
            }
        }
        lifecycleScope.launch {
            IntentUtils.mIntentScanAppCodeFlow.collect {
                // Each scan-code intent emission forces a refresh.
                toRefresh(true)
            }
        }
    }

    override fun initView() {
        // Reading the lazy launchers registers them here, before the fragment starts.
        switchLauncher
        scanResultLauncher
        // The controller starts hidden; its "view all" action opens the same switch screen as the
        // header switch button.
        quickSwitchController = ShopLiveQuickSwitchController(
            this,
            binding.root,
            binding.rlTop,
            onViewAll = { openSwitchActivity() }
        ).apply { hide() }
        binding.backRefresh.setOnClickListener(this::onBackClick)
        ViewUtils.setVisible(binding.ivHeaderSetting, true)
        binding.ivHeaderSetting.setOnClickListener(this::onSettingsClick)
        binding.ivHeaderSwitch.setOnClickListener(this::onSwitchClick)
        ViewUtils.setVisible(binding.ivHeaderMall, true)
        binding.ivHeaderMall.setOnClickListener(this::onMallClick)
        updateTopBarVisibility()
        binding.ivHeaderScan.setOnClickListener(this::onScanClick)
    }

    private fun openSwitchActivity() {
        switchLauncher.launch(ShopLiveSwitchActivity.createIntent(requireActivity()))
    }

    private fun onBackClick(v: View) {
        // Clicks that come within the 200 ms throttle window are dropped.
        if (!ClickThrottle.isThrottled(200)) {
            activity?.onBackPressedDispatcher?.onBackPressed()
        }
    }

    private fun onSettingsClick(v: View) {
        if (ClickThrottle.isThrottled(200)) return
        IntentUtils.startSoftwareSettingsActivity(requireActivity())
    }

    private fun onSwitchClick(v: View) {
        if (ClickThrottle.isThrottled(200)) {
            return
        }
        val activity = activity
        // Launches only while the fragment is still attached.
        if (activity != null && isAdded) {
            switchLauncher.launch(ShopLiveSwitchActivity.createIntent(activity))
        }
    }

    private fun onMallClick(v: View) {
        if (ClickThrottle.isThrottled(200)) {
            return
        }
        // With no usable mall URL, the app switches rooms through LiveRoomsSwitchUtils instead,
        // using the current id or "0" if that id is blank. Otherwise the web view restarts on the
        // mall URL.
        val mallUrl: String? = LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value?.mShopSwitch?.mallUrl
        if (mallUrl.isNullOrBlank()) {
            lifecycleScope.launch {
                val zbId = LiveRoomsSwitchUtils.getZBId()
                LiveRoomsSwitchUtils.doSwitch(zbId.ifBlank { "0" })
            }
        } else {
            restartWeb(mallUrl)
        }
    }

    private fun onScanClick(v: View) {
        // The activity is captured before the request. The callback ignores partial grants and the
        // case where the fragment has been detached while the dialog was open.
        val permissions = arrayOf("android.permission.CAMERA")
        val activity = activity
        if (activity == null || !isAdded) {
            return
        }
        XXPermissions
            .with(activity)
            .permission(*permissions)
            .interceptor(PermissionMessage(R.string.base_web_scan_permission_request))
            .request { _, all ->
                if (!all || !isAdded) {
                    return@request
                }
                val intent = IntentUtils.startQRCodeScan(activity)
                scanResultLauncher.launch(intent)
            }
    }

    private fun onSwitchResult(result: ActivityResult) {}

    /**
     * Only a non-null "scan_result" string extra is passed on; cancelled scans or scans with no
     * data do nothing.
     */
    private fun onScanResult(result: ActivityResult) {
        val data = result.data
        if (data != null) {
            val result = data.getStringExtra("scan_result")
            if (result != null) {
                LogUtils.info("===========scan_result======$result")
                webViewModel.onScanQrcode(this, result)
            }
        }
    }

    /**
     * The default reads the stored audit flag, while the audit flow passes in its emitted value.
     * The switch button shows only outside audit mode when topTabSwitchZbOpen is 1 or -1, so 0
     * hides it.
     */
    private fun updateTopBarVisibility(isAudit: Boolean = VzanSPUtils.isAuditVersion) {
        val bean = VzanSPUtils.appBasicSetting
        val showScanButton = bean.shouldShowTopScan(true)
        ViewUtils.setVisible(binding.ivHeaderScan, showScanButton)
        ViewUtils.setVisible(
            binding.ivHeaderSwitch,
            !isAudit && (bean.topTabSwitchZbOpen == 1 || bean.topTabSwitchZbOpen == -1)
        )
    }

}
