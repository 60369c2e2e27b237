/*
 * Shows a web page for the currently selected live room and keeps the top bar and root padding in
 * step with app settings, audit mode and window insets. initView wires the click handlers and
 * builds a hidden quick-switch controller. initData collects several flows: settings and audit
 * flags resize the top bar; room-info updates either load the page at once or park it until
 * onResume; inset events pad the root. viewModel.pageResumed is set in onResume and onPause, and
 * it decides whether a room change loads now or waits.
 */
package com.norvovia.ui.web

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.lifecycleScope
import com.vellevik.lib_base.bean.MessageEvent
import com.vellevik.lib_base.utils.ClickThrottle
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.R
import com.norvovia.bean.MainLiveRoomInfo
import com.norvovia.databinding.FragmentWeBinding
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
import permission.PermissionMessage
import kotlinx.coroutines.launch
import org.json.JSONException
import views.ViewUtils

class WeFragment : BaseWebViewFragment<HomeViewModel, FragmentWeBinding>() {

    override fun getViewModelClass() = HomeViewModel::class.java

    /**
     * The ViewModel is scoped to the activity, so pageResumed and applyInsetsSharedFlow are shared
     * with anything else that takes HomeViewModel from the same activity.
     */
    override fun getViewModelStoreOwner(): ViewModelStoreOwner = requireActivity()

    companion object {
        const val TAG = "WeFragment"
        const val MINE_PATH = "live/m/mine/index"
        const val CHAT_PATH = "customerservice/h5/chat"

        fun newInstance(): WeFragment {
            return WeFragment()
        }
    }


    /**
     * The result is ignored; only the launch of the switch screen matters here.
     */
    val switchLauncher: ActivityResultLauncher<Intent> by lazy {
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }
    }

    /**
     * A non-null scan_result extra is passed to the web view model; a cancelled scan or one with
     * no extra does nothing.
     */
    private val scanLauncher: ActivityResultLauncher<Intent> by lazy {
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            val result = it.data?.getStringExtra("scan_result")
            if (result != null) {
                LogUtils.logInfo("===========scan_result======$result")
                webViewModel.onScanQrcode(this, result, "1")
            }
        }
    }
    /**
     * Set only while the page is paused and cleared before each reuse, so onResume replays at most
     * one deferred room change.
     */
    private var pendingUrl: String? = null
    private var pendingRoomInfo: MainLiveRoomInfo? = null
    /**
     * Built hidden in initView; its view-all action opens the same switch screen as tvSwitch.
     */
    private lateinit var quickSwitchController: ShopLiveQuickSwitchController

    override fun inflateBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentWeBinding {
        return FragmentWeBinding.inflate(inflater, container, false)
    }

    override fun initView() {
        // Touch both lazy launchers so they are registered before the fragment is started
        scanLauncher
        switchLauncher
        quickSwitchController = ShopLiveQuickSwitchController(
            fragment = this,
            root = binding.root,
            topBar = binding.rlTop,
            initialExpanded = false,
            onViewAll = ::openSwitchActivity
        ).also { it.hide() }
        updateTopBarLayout()
        binding.tvSwitch.setOnClickListener { onSwitchClick(it) }
        binding.ivBack.setOnClickListener { onBackClick(it) }
        ViewUtils.setVisible(binding.ivHome, true)
        // This does not start a scan; it reloads the page from the current room info, the same as
        // a resumed room change.
        binding.ivHome.setOnClickListener {
            onScanClick(it)
        }
        binding.ivSetting.setOnClickListener { onSettingsClick(it) }

        binding.tvScan.setOnClickListener { onScanPermissionClick(it) }

    }


    private fun onScanClick(view: View?) {
        openPendingUrl()
    }

    /**
     * The scanner opens only after the camera permission is fully granted; a denial ends the
     * request silently.
     */
    private fun onScanPermissionClick(view: View?) {
        XXPermissions.with(requireActivity())
            .permission(Manifest.permission.CAMERA)
            .interceptor(PermissionMessage(R.string.base_web_scan_permission_request))
            .request { _, allGranted ->
                if (!allGranted) return@request
                scanLauncher.launch(IntentUtils.startQRCodeScan(requireActivity()))
            }
    }

    override fun initData() {
        super.initData()
        viewLifecycleOwner.lifecycleScope.launch {
            LoginUtils.appBasicSettingFlow.collect {
                updateTopBarLayout()
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Each emission clears any parked request first, so only the newest room info can be
            // deferred.
            LiveRoomsSwitchUtils.mLiveRoomInfoFlow.collect {
                pendingUrl = null
                pendingRoomInfo = null

                // Null room info or an empty stored user id leaves nothing pending and loads
                // nothing.
                if (it == null || VzanSPUtils.getUserId().isEmpty()) return@collect

                val domainHost = it.mDomainHost?.takeIf { it.isNotBlank() } ?: return@collect
                val switchId = it.mShopSwitch?.id?.takeIf { it.isNotBlank() } ?: return@collect
                val roomInfo = it
                // For example, domain "h/" and switch id "7" give "h/live/m/mine/index?zbid=7";
                // trimming the slash avoids a double slash.
                val url = "${domainHost.trimEnd('/')}/$MINE_PATH?zbid=${switchId}"
                // When resumed, openPendingUrl is called with no expected URL, so it rebuilds the
                // URL from the flow's current value and loads it unconditionally.
                if (viewModel.pageResumed) {
                    openPendingUrl()
                } else {
                    // Defer loading until the page becomes active again
                    pendingRoomInfo = roomInfo
                    pendingUrl = url
                }
            }
        }

        // These two collectors use the fragment's lifecycle rather than its view's.
        lifecycleScope.launch {
            LiveRoomsSwitchUtils.mAuditVersionFlow.collect {
                updateTopBarLayout(it)
            }
        }

        lifecycleScope.launch {
            viewModel.applyInsetsSharedFlow.collect {
                LogUtils.logInfo("=====left==mApplyWindowInsetsFlow=====insets===${it.insets}")
                val insets = it.insets.getInsets(WindowInsetsCompat.Type.systemBars())
                val imeVisible = it.insets.isVisible(WindowInsetsCompat.Type.ime())
                val imeBottom = it.insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
                val navBarbottom =
                    it.insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
                var navBarTop = it.insets.getInsets(WindowInsetsCompat.Type.navigationBars()).top
                LogUtils.logInfo("=====left==${insets.left}===${insets.right}=====navBarbottom=${navBarbottom}navBarTop:${navBarTop}========${currentUrl}")
                // With the keyboard open, bottom padding is its height minus 60dp and the
                // navigation bar, e.g. 900 − 180 − 126 = 594 px where 60dp is 180 px; otherwise
                // the navigation bar's top inset is used.
                binding.root.setPadding(
                    insets.left,
                    insets.top,
                    insets.right,
                    if (imeVisible) {
                        imeBottom- WebViewConfig.dp2px(requireActivity(),60f) - navBarbottom
                    } else {
                        navBarTop
                    }
                )
            }
        }
    }

    override fun getWebContainer() = binding.ll

    override fun onLoadUrlStarted(url: String) {
        binding.tvUrl.text = url
        applyDebugVisibility(binding.tvUrl)
    }

    override fun getRefreshLayout() = binding.refreshLayout


    override fun onTitleChanged(title: String) {
        binding.tvTitle.text = title
    }


    override fun getUserAgentSuffix(): String {
        val builder = StringBuilder()
        if (LiveRoomsSwitchUtils.isOpenDecoration()) {
            // Web content sees these markers only while decoration mode is on; otherwise the
            // suffix is empty.
            builder.append(" isHomeDecorate  hideMainBottomMenu  ")
        }
        return builder.toString()
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        LogUtils.logDebug(TAG, "onPageStarted p1 = $url")
        val containChatUrl = url?.contains(CHAT_PATH) == true
        val containMineUrl = url?.contains(MINE_PATH) == true
        LogUtils.logDebug(TAG, "$containMineUrl")
        LogUtils.logDebug(TAG, "$containChatUrl")
        // The back button shows on chat pages and on any page that is not the mine page, and is
        // hidden only on the mine page.
        val isVisible = if (containChatUrl || !containMineUrl) true else false
        ViewUtils.setVisible(binding.ivBack, isVisible)
    }

    override fun getCacheHelper(): H5CacheServerDataSwitchHelper {
        // The first flag is true unless H5CacheFirstPageRefreshUtils reports a new session.
        return H5CacheServerDataSwitchHelper(
            !H5CacheFirstPageRefreshUtils.isNewSession,
            true
        )
    }

    /**
     * Defaults to the stored audit flag; the audit flow passes its own value instead.
     */
    private fun updateTopBarLayout(isAuditVersion: Boolean = VzanSPUtils.isAuditVersion) {
        val appSettingBean = VzanSPUtils.appBasicSetting
        ViewUtils.setVisible(
            binding.tvScan,
            appSettingBean.shouldShowTopScan(true)
        )
        // The switch tab shows only outside audit mode and when topTabSwitchZbOpen is 1 or -1; any
        // other value hides it.
        val shouldShowTopTab = !isAuditVersion &&
            (appSettingBean.topTabSwitchZbOpen == 1 || appSettingBean.topTabSwitchZbOpen == -1)
        ViewUtils.setVisible(binding.tvSwitch, shouldShowTopTab)
        // The wider gap is used when the switch tab is shown, keeping the centred title clear of
        // the top-bar items.
        val horizontalGapRes = if (shouldShowTopTab) {
            com.vellevik.lib_res.R.dimen.x256
        } else {
            com.vellevik.lib_res.R.dimen.x216
        }
        val horizontalGap = resources.getDimensionPixelSize(horizontalGapRes)
        val layoutParams =
            binding.llTitle.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.marginStart = horizontalGap
        layoutParams.marginEnd = horizontalGap
        binding.llTitle.layoutParams = layoutParams
    }

    override fun onResume() {
        super.onResume()
        viewModel.pageResumed = true
        // Replays a room change that arrived while paused, passing the parked URL so
        // openPendingUrl can drop it if stale.
        if (pendingUrl != null) {
            openPendingUrl(pendingUrl)
        }
    }

    override fun onPause() {
        super.onPause()
        viewModel.pageResumed = false
    }

    fun tryResumePendingUrl(): Boolean {
        // Without a view there is no binding or web view to load into.
        if (view == null) return false
        return openPendingUrl()
    }

    fun openPendingUrl(expectedUrl: String? = null): Boolean {
        // Any missing room info, host or switch id returns false and leaves the parked request
        // untouched.
        val info = LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value ?: return false
        val domainHost = info.mDomainHost?.takeIf { it.isNotBlank() } ?: return false
        val switchId = info.mShopSwitch?.id?.takeIf { it.isNotBlank() } ?: return false
        val url = "${domainHost.trimEnd('/')}/$MINE_PATH?zbid=${switchId}"

        val roomInfo = pendingRoomInfo
        // The parked request is cleared before comparison, so a stale one is discarded rather than
        // retried.
        pendingUrl = null
        pendingRoomInfo = null
        // With an expected URL, loading happens only if it equals the freshly built URL and the
        // parked room info equals the current one; a null expected URL always loads.
        if (expectedUrl != null && (expectedUrl != url || roomInfo != info)) return false
        loadUrl(url)
        return true
    }

    @Throws(JSONException::class)
    override fun onMessageEvent(event: MessageEvent<Any?>) {
        super.onMessageEvent(event)
        when (event.code) {
            // Code 655366 refreshes through toRefresh(false); code 655378 reloads the web view if
            // it exists; other codes get only the base handling.
            655366 -> toRefresh(false)
            655378 -> agentWeb?.urlLoader?.reload()

        }
    }

    private fun onSettingsClick(view: View?) {
        IntentUtils.startSoftwareSettingsActivity(requireActivity())
    }

    private fun onSwitchClick(view: View?) {
        openSwitchActivity()
    }

    private fun openSwitchActivity() {
        switchLauncher.launch(ShopLiveSwitchActivity.createIntent(requireActivity()))
    }

    private fun onBackClick(view: View?) {
        // A tap counted as throttled with 200 is ignored, so rapid taps trigger at most one back
        // action.
        if (!ClickThrottle.isThrottled(200)) {
            activity?.onBackPressedDispatcher?.onBackPressed()
        }
    }
}
