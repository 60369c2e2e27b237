/*
 * Hosts an in-app browser page that loads the URL from its arguments, under a top bar with back,
 * scan, settings, shop-switch and refresh buttons. initView registers the two activity-result
 * launchers and wires the buttons. initData loads the URL and starts collectors that redraw the
 * top bar when settings or the audit flag change, pad the root for window insets, and refresh the
 * page on a room change or a scanned code. The field liveRoomInfo keeps the last room seen, so
 * only a different room triggers a refresh. Event-bus codes and scan results feed back into
 * reloads or into webViewModel.
 */
package com.norvovia.ui.web.tbs

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.ViewModelStoreOwner
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.tencent.smtt.sdk.CookieManager
import com.tencent.smtt.sdk.WebView
import com.vellevik.lib_base.bean.MessageEvent
import com.vellevik.lib_base.utils.ClickThrottle
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.R
import com.norvovia.bean.MainLiveRoomInfo
import com.norvovia.databinding.FragmentTbsOpenLinkBinding
import com.norvovia.ui.home.ShopLiveQuickSwitchController
import com.norvovia.ui.home.ShopLiveSwitchActivity
import com.norvovia.ui.web.utils.H5CacheServerDataSwitchHelper
import com.norvovia.ui.web.utils.H5CacheFirstPageRefreshUtils
import com.norvovia.utils.IntentUtils
import com.norvovia.utils.LiveRoomsSwitchUtils
import com.norvovia.utils.LoginUtils
import com.norvovia.utils.WebViewConfig
import com.norvovia.viewmodel.HomeViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import com.hjq.permissions.XXPermissions
import permission.PermissionMessage
import views.ViewUtils

/**
 * 页面作用：TBS 开放链接内置浏览器页。
 *
 * 它继承 [BaseTbsWebViewFragment]，在页面顶部提供返回、扫码、设置、切店和刷新入口。
 */
class TbsOpenLinkFragment :
    BaseTbsWebViewFragment<HomeViewModel, FragmentTbsOpenLinkBinding>() {
    /**
     * Assigned in initView; reading it before that throws because it is lateinit.
     */
    private lateinit var quickSwitchController: ShopLiveQuickSwitchController

    /**
     * The last room that caused, or was current at, a load; new emissions are compared to it by
     * equals.
     */
    private var liveRoomInfo: MainLiveRoomInfo? = null

    /**
     * The scan icon follows shouldShowTopScan(true); the live-switch icon shows only outside audit
     * mode and when topTabSwitchZbOpen is 1 or -1, so 0 hides it.
     */
    private fun updateTopBarVisibility(isAuditVersion: Boolean) {
        val appBasicSettingBean = VzanSPUtils.appBasicSetting

        ViewUtils.setVisible(
            binding.ivScan,
            appBasicSettingBean.shouldShowTopScan(true),
        )

        // 控制右边直播中显示隐藏
        ViewUtils.setVisible(
            binding.ivLiveSwitch,
            !isAuditVersion && (appBasicSettingBean.topTabSwitchZbOpen == 1 || appBasicSettingBean.topTabSwitchZbOpen == -1),
        )
    }

    /**
     * Without an argument, the stored audit flag is used; the audit-flag collector instead passes
     * the value it received.
     */
    private fun updateTopBarVisibilityWithDefault(isAuditVersion: Boolean = VzanSPUtils.isAuditVersion) {
        updateTopBarVisibility(isAuditVersion)
    }

    override fun inflateBinding(
        inflater: LayoutInflater,
        container: ViewGroup?,
    ): FragmentTbsOpenLinkBinding = FragmentTbsOpenLinkBinding.inflate(inflater, container, false)

    override fun createCacheSwitchHelper(): H5CacheServerDataSwitchHelper =
        H5CacheServerDataSwitchHelper(
            !H5CacheFirstPageRefreshUtils.isNewSession,
            true,
        )

    override fun initData() {
        super.initData()
        // 基础配置变化后刷新顶部栏
        viewLifecycleOwner.lifecycleScope.launch {
            LoginUtils
                .appBasicSettingFlow
                .collect { settingBean ->
                    updateTopBarVisibilityWithDefault()
                }
        }

        loadUrl(url)

        // Seeding with the current value means that if the collector first delivers that same
        // room, it compares equal and causes no second load after loadUrl.
        liveRoomInfo = LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value

        viewLifecycleOwner.lifecycleScope.launch {
            LiveRoomsSwitchUtils.mLiveRoomInfoFlow.collect { value ->
                if (url.isNotBlank() && value != null) {
                    if (value != liveRoomInfo) {
                        liveRoomInfo = value
                        toRefresh()
                    }
                }
            }
        }

        // This collector, and the two after it, use the fragment's lifecycleScope rather than the
        // view's.
        lifecycleScope.launch {
            LiveRoomsSwitchUtils.mAuditVersionFlow.collect { isAuditVersion ->
                updateTopBarVisibility(isAuditVersion)
            }
        }

        // 状态栏适配
        lifecycleScope.launch {
            viewModel.applyInsetsSharedFlow.collect { applyWindowInsetsBean ->
                LogUtils.log("=====left==mApplyWindowInsetsFlow=====insets===${applyWindowInsetsBean.insets}")
                val insets = applyWindowInsetsBean.insets.getInsets(WindowInsetsCompat.Type.systemBars())
                val isKeyboardVisible = applyWindowInsetsBean.insets.isVisible(WindowInsetsCompat.Type.ime())
                val imeBottom = applyWindowInsetsBean.insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
                val navBarbottom = applyWindowInsetsBean.insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
                val navBarTop = applyWindowInsetsBean.insets.getInsets(WindowInsetsCompat.Type.navigationBars()).top
                LogUtils.log(
                    "=====left==${insets.left}===${insets.right}=====navBarbottom=${navBarbottom}navBarTop:$navBarTop========${webViewModel.pathCache}",
                )

                // The top, left and right padding come from the system bars. With the keyboard up,
                // the bottom padding is the IME inset minus 60dp minus the nav-bar bottom; for
                // example, with IME 900, 60dp as 180px and nav bar 120, it is 600. Otherwise the
                // bottom takes the nav-bar top inset.
                binding.root.setPadding(
                    insets.left,
                    insets.top,
                    insets.right,
                    if (isKeyboardVisible) {
                        imeBottom - WebViewConfig.dp2px(requireActivity(), 60f).toInt() - navBarbottom
                    } else {
                        navBarTop
                    },
                )
            }
        }

        lifecycleScope.launch {
            // Every scanned app code refreshes the page; the code value itself is not read here.
            IntentUtils.mIntentScanAppCodeFlow.collect { code ->
                toRefresh()
            }
        }
    }

    override fun onWebPageFinished(
        view: WebView?,
        s: String?,
    ) {
        super.onWebPageFinished(view, s)
        // The back icon is visible only while the web view has history to go back to; runCatching
        // absorbs any exception from the binding or view access.
        runCatching {
            ViewUtils.setVisible(binding.ivBack, webView?.canGoBack() == true)
        }
    }

    /**
     * Lazy so that touching it in initView registers the launcher at that point.
     */
    private val switchLauncher by lazy {
        createSwitchLauncher()
    }

    private val scanLauncher by lazy {
        createScanLauncher()
    }

    /**
     * Read once from the arguments; an empty string when no URL was passed, and reused by the
     * refresh button.
     */
    private val url: String by lazy {
        readUrlArgument()
    }

    override fun initView() {
        // Touching both lazies forces registerForActivityResult now; AndroidX requires
        // registration before the fragment is started, otherwise it throws IllegalStateException.
        switchLauncher
        scanLauncher
        quickSwitchController =
            ShopLiveQuickSwitchController(
                fragment = this,
                root = binding.root,
                topBar = binding.rlTop,
                onViewAll = { launchSwitchActivity() },
            )
        quickSwitchController.bind()
        binding.ivBack.setOnClickListener { onBackClick(it) }

        binding.ivLiveSwitch.setOnClickListener { onSwitchClick(it) }
        ViewUtils.setVisible(binding.ivSetting, true)
        binding.ivSetting.setOnClickListener { onSettingsClick(it) }


        ViewUtils.setVisible(binding.ivRefresh, true)
        binding.ivRefresh.setOnClickListener { onRefreshClick(it) }
        updateTopBarVisibilityWithDefault()

        binding.ivScan.setOnClickListener { onScanClick(it) }

        // The controller is bound but then left disabled on this page.
        quickSwitchController.setEnabled(false)
    }

    override fun onUrlChanged(url: String) {
        // The URL is shown with a "T: " prefix, and the label is made visible only through
        // showIfDebug.
        binding.tvUrl.text = "T: $url"
        showIfDebug(binding.tvUrl)
    }

    override fun getViewModelClass(): Class<HomeViewModel> = HomeViewModel::class.java

    /**
     * The view model comes from the activity's store, not the fragment's.
     */
    override fun getViewModelStoreOwner(): ViewModelStoreOwner = requireActivity()

    override fun onTitleChanged(title: String) {
        binding.tvTitle.text = title
        LogUtils.logWithTag(logTag, "setTitle = ${binding.tvTitle.text}")
    }

    /**
     * The suffix always carries " hideMainBottomMenu " and adds " isHomeDecorate " when decoration
     * is open, so both tokens keep their surrounding spaces.
     */
    override fun userAgentSuffix(): String {
        val flag = StringBuilder()
        flag.append(" hideMainBottomMenu ")
        if (LiveRoomsSwitchUtils.isOpenDecoration()) flag.append(" isHomeDecorate ")
        return flag.toString()
    }

    override fun createWebView(): WebView = binding.webView

    override fun refreshLayout(): SmartRefreshLayout = binding.refreshLayout

    /**
     * Only the exact string "0" hides the top bar; null or any other value shows it.
     */
    override fun setTopBarVisibleFor(isTop: String?) {
        if (isTop == "0") {
            ViewUtils.setVisible(binding.rlTop, false)
        } else {
            ViewUtils.setVisible(binding.rlTop, true)
        }
    }

    private fun launchSwitchActivity() {
        val activity = requireActivity()
        switchLauncher.launch(
            ShopLiveSwitchActivity.createIntent(
                activity,
            ),
        )
    }

    private fun onBackClick(
        @Suppress("UNUSED_PARAMETER") v: View,
    ) {
        // Taps that ClickThrottle.isThrottled(200) flags return before any navigation; the
        // settings and refresh handlers use the same guard.
        if (ClickThrottle.isThrottled(200)) return
        val webView = binding.webView
        if (webView.canGoBack()) {
            webView.goBack()
        }
    }

    private fun onSwitchClick(
        @Suppress("UNUSED_PARAMETER") v: View,
    ) {
        if (ClickThrottle.isThrottled(200)) return
        // A fragment that is not attached launches nothing.
        val activity = activity ?: return
        if (!isAdded) return
        switchLauncher.launch(
            ShopLiveSwitchActivity.createIntent(
                activity,
            ),
        )
    }

    private fun onSettingsClick(
        @Suppress("UNUSED_PARAMETER") v: View,
    ) {
        if (ClickThrottle.isThrottled(200)) return
        IntentUtils.startSoftwareSettingsActivity(requireActivity())
    }

    private fun onRefreshClick(
        @Suppress("UNUSED_PARAMETER") v: View,
    ) {
        if (ClickThrottle.isThrottled(200)) return
        // The refresh button reloads the original argument URL, not the page currently shown.
        loadUrl(url)
    }

    override fun onMessageEvent(message: MessageEvent<Any>) {
        super.onMessageEvent(message)
        when (message.code) {
            // Reloads whatever page is currently loaded.
            655378 -> {
                webView?.reload()
            }

            655368 -> {
                val contentView = view ?: return
                val activity = activity ?: return
                // The shop id and the user/union/audit triple are captured now and compared after
                // the delay.
                val shopId = LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value?.mShopSwitch?.id
                val startSnapshot =
                    Triple(
                        VzanSPUtils.getUserId(),
                        VzanSPUtils.getUnionId(),
                        VzanSPUtils.isAuditVersion,
                    )
                viewLifecycleOwner.lifecycleScope.launch {
                    delay(300L)
                    // After 300 ms, the refresh is dropped if the fragment was detached, its view
                    // or activity instance changed, or the activity is finishing or destroyed.
                    if (!isAdded ||
                        isDetached ||
                        view !== contentView ||
                        this@TbsOpenLinkFragment.activity !== activity ||
                        activity.isFinishing ||
                        activity.isDestroyed
                    ) {
                        return@launch
                    }
                    val currentSnapshot =
                        Triple(
                            VzanSPUtils.getUserId(),
                            VzanSPUtils.getUnionId(),
                            VzanSPUtils.isAuditVersion,
                        )
                    // A change of user, union id, audit flag or shop during the wait also cancels
                    // the refresh.
                    if (currentSnapshot != startSnapshot) return@launch
                    if (LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value?.mShopSwitch?.id != shopId) return@launch
                    toRefresh()
                }
            }

            655366 -> {
                // With a current URL, a cookie named app_ plus the stored key is set to the agent
                // id for that URL and flushed in a coroutine; the reload below runs even when the
                // URL is null.
                webView?.url?.let { oldUrl ->
                    CookieManager.getInstance().apply {
                        setAcceptCookie(true)
                        setCookie(oldUrl, "app_${VzanSPUtils.getKey()}=${VzanSPUtils.getAgentEncryId()}")
                    }
                    lifecycleScope.launch {
                        CookieManager.getInstance().flush()
                    }
                }
                webView?.reload()
            }
        }
    }

    /**
     * The switch screen's result is ignored; any change arrives through mLiveRoomInfoFlow instead.
     */
    private fun createSwitchLauncher(): ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // 返回结果无需处理
        }

    private fun onScanClick(
        @Suppress("UNUSED_PARAMETER") v: View,
    ) {
        val permission = arrayOf(Manifest.permission.CAMERA)
        val activity = activity ?: return
        if (!isAdded) return
        // The camera permission is requested with a message interceptor; the scanner starts only
        // when every permission is granted and the fragment is still added.
        XXPermissions
            .with(activity)
            .permission(*permission)
            .interceptor(PermissionMessage(R.string.base_web_scan_permission_request))
            .request { _, allGranted ->
                if (allGranted && isAdded) {
                    scanLauncher.launch(IntentUtils.startQRCodeScan(activity))
                }
            }
    }

    private fun createScanLauncher(): ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // A result with no data or no scan_result extra is ignored; otherwise the text goes to
            // webViewModel.onScanQrcode with this fragment.
            it.data
                ?.getStringExtra("scan_result")
                ?.also { result ->
                    LogUtils.log("===========scan_result======$result")
                    webViewModel.onScanQrcode(this, result)
                }
        }

    /**
     * Missing arguments or a missing key both yield an empty string.
     */
    private fun readUrlArgument(): String = arguments?.getString(PARAM_URL).orEmpty()

    companion object {
        private const val PARAM_URL = "url"

        // Stores the URL under the same key that readUrlArgument reads.
        fun newInstance(url: String): TbsOpenLinkFragment =
            TbsOpenLinkFragment().apply {
                arguments = Bundle().apply { putString(PARAM_URL, url) }
            }
    }
}
