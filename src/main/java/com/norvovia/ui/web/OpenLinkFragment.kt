/*
 * Shows a web page whose address comes from the fragment's "url" argument, inside a base web
 * fragment, with a top bar for back, settings, shop switching, reload and QR scanning. newInstance
 * stores the address, the lazy url reads it back, and initData loads it and starts collectors that
 * redraw the top bar, refresh on live room or scan-code changes, and pad the root for system bars
 * and the keyboard. Bus events with numeric codes either sync a cookie and reload, reload
 * directly, or refresh after a 300 ms delay. The two result launchers must be forced in initView,
 * before any click can use them.
 */
package com.norvovia.ui.web

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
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
import com.norvovia.databinding.FragmentOpenLinkBinding
import com.norvovia.ui.home.ShopLiveQuickSwitchController
import com.norvovia.ui.home.ShopLiveSwitchActivity
import com.norvovia.ui.web.utils.H5CacheFirstPageRefreshUtils
import com.norvovia.ui.web.utils.H5CacheServerDataSwitchHelper
import com.norvovia.utils.IntentUtils
import com.norvovia.utils.LiveRoomsSwitchUtils
import com.norvovia.utils.LoginUtils
import com.norvovia.utils.WebViewConfig
import com.norvovia.viewmodel.HomeViewModel
import ext.setVisible
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONException
import com.hjq.permissions.XXPermissions
import permission.PermissionMessage

/**
 * 外链打开页：展示通过参数 url 传入的链接，支持扫码、店铺切换等功能。
 */
class OpenLinkFragment : BaseWebViewFragment<HomeViewModel, FragmentOpenLinkBinding>() {

    companion object {
        /**
         * The address travels in the arguments Bundle under "url", so it is read back from there
         * after the fragment is recreated.
         */
        fun newInstance(url: String): OpenLinkFragment {
            return OpenLinkFragment().apply {
                arguments = Bundle().apply { putString("url", url) }
            }
        }
    }

    override fun getViewModelClass(): Class<HomeViewModel> = HomeViewModel::class.java

    /**
     * Created in initView; any use before initView would throw because the property is lateinit.
     */
    private lateinit var quickSwitchController: ShopLiveQuickSwitchController
    /**
     * Last live room seen, seeded in initData so the collector can ignore the value that was
     * already current.
     */
    private var liveRoomInfo: MainLiveRoomInfo? = null
    /**
     * Resolved on first access; an absent argument yields an empty string, which also stops
     * live-room refreshes.
     */
    private val url by lazy { readUrlArgument() }
    private val shopSwitchLauncher by lazy { registerShopSwitchLauncher() }
    private val scanLauncher by lazy { registerScanLauncher() }


    override fun inflateBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentOpenLinkBinding {
        return FragmentOpenLinkBinding.inflate(inflater, container, false)
    }

    override fun getWebContainer(): LinearLayout = binding.ll

    override fun getRefreshLayout(): SmartRefreshLayout = binding.refreshLayout

    fun getHostActivity(): FragmentActivity = requireActivity()

    override fun getCacheHelper(): H5CacheServerDataSwitchHelper {
        return H5CacheServerDataSwitchHelper(
            useCache = !H5CacheFirstPageRefreshUtils.isNewSession,
            allowFirstRefresh = true
        )
    }

    override fun onTitleChanged(title: String) {
        binding.tvTitle.text = title
    }

    override fun getUserAgentSuffix(): String {
        return buildString {
            append(" hideMainBottomMenu ")
            if (LiveRoomsSwitchUtils.isOpenDecoration()) {
                append(" isHomeDecorate ")
            }
        }
    }

    override fun initView() {
        // Touching the lazy launchers here registers them during setup, because the Activity
        // Result API throws if registration happens after the fragment has passed the created
        // state.
        shopSwitchLauncher   // 初始化 launcher
        scanLauncher          //初始化 launcher

        quickSwitchController = ShopLiveQuickSwitchController(
            fragment = this,
            root = binding.root,
            topBar = binding.rlTop,
            onViewAll = { openShopSwitch() }

        )

        // The quick-switch panel starts hidden and, a few lines below, disabled.
        quickSwitchController.hide()

        binding.ivBack.setOnClickListener(::onBackClick)
        binding.imgSetting.setVisible(true)
        binding.imgSetting.setOnClickListener(::onSettingsClick)
        binding.ivLiveSwitch.setOnClickListener(::onShopSwitchClick)
        binding.ivReload.setVisible(true)
        binding.ivReload.setOnClickListener(::onReloadClick)

        updateTopBar()
        binding.ivScan.setOnClickListener(::onScanClick)
        quickSwitchController.setEnabled(false)
    }

    /**
     * 打开店铺切换 Activity
     */
    private fun openShopSwitch() {
        // Same destination as the top-bar switch button, but reached from the controller's
        // view-all action without its throttle.
        val intent = ShopLiveSwitchActivity.createIntent(requireActivity())
        shopSwitchLauncher.launch(intent)
    }

    private fun onBackClick(view: View) {
        // Clicks arriving within 200 ms of an earlier throttled click are dropped, here and in the
        // other top-bar handlers.
        if (!ClickThrottle.isThrottled(200)) {
            activity?.onBackPressedDispatcher?.onBackPressed()
        }
    }

    private fun onSettingsClick(view: View) {
        if (ClickThrottle.isThrottled(200)) {
            return
        }
        IntentUtils.startSoftwareSettingsActivity(requireActivity())
    }

    private fun onShopSwitchClick(view: View) {
        if (ClickThrottle.isThrottled(200)) {
            return
        }
        val activity = this.activity
        // Skips the launch when the fragment has no activity or is no longer added.
        if (activity != null && isAdded) {
            shopSwitchLauncher.launch(ShopLiveSwitchActivity.createIntent(activity))
        }
    }

    private fun onReloadClick(view: View) {
        if (ClickThrottle.isThrottled(200)) {
            return
        }
        // Reloads the original argument address, not the page the user navigated to.
        loadUrl(url)
    }

    override fun initData() {
        super.initData()

        viewLifecycleOwner.lifecycleScope.launch {
            LoginUtils.appBasicSettingFlow.collect {
                updateTopBar()
            }
        }


        // The initial load happens after the settings collector is started but before liveRoomInfo
        // is seeded.
        loadUrl(url)

        liveRoomInfo = LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value

        viewLifecycleOwner.lifecycleScope.launch {
            LiveRoomsSwitchUtils.mLiveRoomInfoFlow.collect { value ->
                if (url.isBlank()) return@collect

                // Equal values are skipped, so the current value present when collection starts
                // causes no refresh; null values are ignored and leave the stored value unchanged.
                if (value == liveRoomInfo) return@collect
                liveRoomInfo = value ?: return@collect
                toRefresh()
            }
        }

        // These later collectors use the fragment's lifecycleScope, so they run until the fragment
        // itself is destroyed rather than the view.
        lifecycleScope.launch {
            LiveRoomsSwitchUtils.mAuditVersionFlow
                .collect { updateTopBar(it) }
        }

        // 监听 viewModel 中的窗口 insets，调整根布局内边距
        lifecycleScope.launch {
            viewModel.applyInsetsSharedFlow.collect { value ->
                LogUtils.d("=====left==mApplyWindowInsetsFlow=====insets===${value.insets}")

                val insets = value.insets.getInsets(WindowInsetsCompat.Type.systemBars())
                // 键盘是否弹出及其高度
                val isKB = value.insets.isVisible(WindowInsetsCompat.Type.ime())
                val ime = value.insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
                val navBarbottom = value.insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
                val navBarTop = value.insets.getInsets(WindowInsetsCompat.Type.navigationBars()).top
                LogUtils.d(
                    "=====left==${insets.left}===${insets.right}" +
                            "=====navBarbottom=$navBarbottom" +
                            "navBarTop:${navBarTop}" +
                            "========${pageName()}"
                )
                // Bottom padding with the keyboard shown is ime height minus 60 dp minus nav bar
                // bottom: at density 3 with ime 900 and nav bar 120 that is 900 - 180 - 120 = 600;
                // otherwise it uses the nav bar top inset.
                binding.root.setPadding(
                    insets.left,
                    insets.top,
                    insets.right,
                    if (isKB) (ime - WebViewConfig.dp2px(requireActivity(), 60f) - navBarbottom) else navBarTop
                )
            }
        }

        lifecycleScope.launch {
            // Every emission forces a refresh with the argument true.
            IntentUtils.mIntentScanAppCodeFlow
                .collect { toRefresh(true) }
        }
    }

    private fun readUrlArgument(): String {
        return arguments?.getString("url").orEmpty()
    }

    private fun registerShopSwitchLauncher() =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            onShopSwitchResult(result)
        }

    private fun registerScanLauncher() =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            onScanResult(result)
        }

    private fun onShopSwitchResult(result: ActivityResult) {
        // 返回结果无需处理
    }

    fun onScanResult(result: ActivityResult) {
        val data: Intent? = result.data
        // Returns silently when the scanner sent no data or no "scan_result" extra.
        val stringExtra = data?.getStringExtra("scan_result") ?: return
        LogUtils.d("===========scan_result======$stringExtra")
        // The raw scanned text is handed to the web view model together with this fragment.
        webViewModel.onScanQrcode(this, stringExtra)
    }

    /**
     * 根据审核状态与应用设置更新顶部栏扫码、直播切换按钮的显隐
     */
    private fun updateTopBar(isAuditVersion: Boolean = VzanSPUtils.isAuditVersion) {
        // Settings are reread on every call, so each collector that calls this sees the latest
        // stored values.
        val appSetting = VzanSPUtils.appBasicSetting

        // 显示扫码
        binding.ivScan.setVisible(appSetting.shouldShowTopScan(true))
        // 直播切换
        val showShopSwitch =
            !isAuditVersion && (appSetting.topTabSwitchZbOpen == 1 || appSetting.topTabSwitchZbOpen == -1)
        binding.ivLiveSwitch.setVisible(showShopSwitch)
    }

    /**
     * 扫码按钮点击事件处理
     */
    fun onScanClick(view: View) {
        val permissions = arrayOf(Manifest.permission.CAMERA)
        val activity = this.activity
        if (activity == null || !isAdded) {
            return
        }
        // The interceptor supplies the rationale text shown while asking for camera access; the
        // result is handed to onPermissionResult with the activity captured here.
        XXPermissions
            .with(activity)
            .permission(*permissions)
            .interceptor(PermissionMessage(R.string.base_web_scan_permission_request))
            .request { list, all -> onPermissionResult(activity, list, all) }
    }

    /**
     * 处理权限请求结果
     */
    fun onPermissionResult(activity: FragmentActivity, permissions: List<String>, all: Boolean) {
        if (!all || !isAdded) {
            return
        }
        // Launched only when every requested permission was granted and the fragment is still
        // added.
        scanLauncher.launch(IntentUtils.startQRCodeScan(activity))
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
    }

    override fun onLoadUrlStarted(url: String) {
        // The loaded address is shown in tvUrl, whose visibility the base class decides for debug
        // use.
        binding.tvUrl.text = url
        applyDebugVisibility(binding.tvUrl)
    }

    override fun onUrlReady(url: String?) {
        // The top bar is hidden only when the ready URL is exactly the string "0"; null or any
        // other value shows it.
        binding.rlTop.setVisible(url != "0")
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // 可后退时显示返回按钮
        super.onPageFinished(view, url)
        try {
            // A null web view counts as unable to go back and hides the button; a thrown error
            // leaves the button as it was.
            binding.ivBack.setVisible(webView?.canGoBack() == true)
        } catch (_: Throwable) {
        }
    }

    @Throws(JSONException::class)
    override fun onMessageEvent(event: MessageEvent<Any?>) {
        // The base class handles the event first; the codes below add behavior on top.
        super.onMessageEvent(event)

        when (event.code) {
            // 同步 cookie 后重新加载
            655366 -> {
                // The cookie is written only when the web view has a current URL, and its value is
                // built from the stored key and encrypted id; the reload below runs either way.
                webView?.url?.let { pageUrl ->
                    AgentWebConfig.syncCookie(pageUrl, "app_${VzanSPUtils.getKey()}=${VzanSPUtils.getAgentEncryId()}")
                }
                agentWeb?.urlLoader?.reload()
            }

            // 延迟刷新，刷新前确认页面、账号与直播间均未变化
            655368 -> {
                val view = getView() ?: return
                val activity = getActivity() ?: return
                val currentLiveRoomId = LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value?.mShopSwitch?.id
                // Snapshot of user id, union id and audit flag taken before the delay so the later
                // check can detect an account or mode change.
                val currentSessionSnapshot = Triple(
                    VzanSPUtils.getUserId(),
                    VzanSPUtils.getUnionId(),
                    VzanSPUtils.isAuditVersion
                )
                viewLifecycleOwner.lifecycleScope.launch {
                    delay(300)
                    // The refresh is abandoned if the fragment was removed, detached or given a
                    // new view during the wait.
                    if (!isAdded || isDetached || getView() !== view) return@launch
                    if (getActivity() !== activity || activity.isFinishing || activity.isDestroyed) return@launch
                    val latestSessionSnapshot = Triple(
                        VzanSPUtils.getUserId(),
                        VzanSPUtils.getUnionId(),
                        VzanSPUtils.isAuditVersion
                    )
                    if (latestSessionSnapshot != currentSessionSnapshot) return@launch
                    // A change of selected live room during the 300 ms also cancels the refresh.
                    if (LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value?.mShopSwitch?.id != currentLiveRoomId) return@launch
                    toRefresh()
                }
            }

            // 重新加载
            655378 -> {
                // Reloads whatever page the agent currently shows, with no cookie sync.
                agentWeb?.urlLoader?.reload()
            }
        }
    }

}
