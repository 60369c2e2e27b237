/*
 * Hosts a web page in an embedded WebView with a custom top bar (title, back, scan, settings, shop
 * switch) and sends the page to a live-room home URL when the selected shop changes. initData
 * collects several flows: basic settings and audit mode redraw the top bar, window insets set the
 * root padding, and live-room changes trigger a redirect. A room change that arrives while the
 * page is not resumed is stored in liveRoomInfo and pendingUrl and replayed in onResume through
 * redirectToLiveRoom. Scan and shop-switch screens are started through activity-result launchers
 * that are registered during initView.
 */
package com.norvovia.ui.web.tbs

import android.Manifest
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.tencent.smtt.sdk.WebView
import com.vellevik.lib_base.bean.MessageEvent
import com.vellevik.lib_base.utils.ClickThrottle
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.bean.MainLiveRoomInfo
import com.norvovia.databinding.FragmentTbsWeBinding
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
import kotlinx.coroutines.launch
import views.ViewUtils
import permission.PermissionMessage

class TbsWeFragment : BaseTbsWebViewFragment<HomeViewModel, FragmentTbsWeBinding>() {

    companion object {
        const val TAG = "TbsWeFragment"

        /** 客服聊天页面路径关键字 */
        const val CUSTOMER_SERVICE_PATH = "customerservice/h5/chat"

        /** 我的页面路径关键字 */
        const val MINE_PATH = "live/m/mine/index"

        fun createInstance(): TbsWeFragment {
            return TbsWeFragment()
        }

    }

    lateinit var quickSwitchController: ShopLiveQuickSwitchController

    /**
     * 待重定向时对应的直播间信息
     */
    private var liveRoomInfo: MainLiveRoomInfo? = null

    /**
     * 待加载的直播主页面URL
     */
    private var pendingUrl: String? = null

    /** 店铺切换页面启动器 */
    private val shopSwitchLauncher by lazy { createShopSwitchLauncher() }

    /** 扫码页面启动器 */
    private val scanLauncher by lazy { createScanLauncher() }


    /** 创建店铺切换结果处理器 */
    private fun createShopSwitchLauncher() = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        onShopSwitchResult(result)
    }

    /** 创建扫描结果处理器 */
    private fun createScanLauncher() = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        onScanResult(result)
    }

    /** 处理店铺切换结果（当前未使用） */
    private fun onShopSwitchResult(result: ActivityResult) {
    }

    /** 打开店铺切换页面 */
    private fun openShopSwitchActivity() {
        shopSwitchLauncher.launch(ShopLiveSwitchActivity.createIntent(requireActivity()))
    }

    override fun getViewModelClass(): Class<HomeViewModel> = HomeViewModel::class.java

    /**
     * Scopes HomeViewModel to the host activity, so pageResumed is stored on that activity-scoped
     * instance rather than on this fragment.
     */
    override fun getViewModelStoreOwner(): androidx.lifecycle.ViewModelStoreOwner =
        requireActivity()

    /**
     * Returns an empty suffix unless decoration is enabled, in which case marker tokens are
     * appended to the user agent.
     */
    override fun userAgentSuffix(): String = buildString {
        // 检查是否开启H5装修
        if (LiveRoomsSwitchUtils.isOpenDecoration()) {
            append(" isHomeDecorate  hideMainBottomMenu  ")
        }
    }

    override fun createWebView(): WebView = binding.webView
    override fun refreshLayout(): SmartRefreshLayout = binding.refreshLayout

    /**
     * 创建H5缓存切换辅助类
     */
    override fun createCacheSwitchHelper(): H5CacheServerDataSwitchHelper {
        return H5CacheServerDataSwitchHelper(
            !H5CacheFirstPageRefreshUtils.isNewSession,
            true
        )
    }

    override fun initData() {
        super.initData()
        // 监听基础设置变化，更新顶部栏布局
        viewLifecycleOwner.lifecycleScope.launch {
            LoginUtils.appBasicSettingFlow
                .collect {
                    updateTopBarLayout()
                }
        }

        // Every emission first clears the stored room and URL, so a null room, a logged-out user
        // or a missing host or id cancels any redirect that was waiting for onResume.
        viewLifecycleOwner.lifecycleScope.launch {
            // 监听店铺直播间切换事件
            LiveRoomsSwitchUtils.mLiveRoomInfoFlow
                .collect { liveRoomInfo ->
                    // 清空之前的店铺直播间信息和待加载URL
                    this@TbsWeFragment.liveRoomInfo = null
                    this@TbsWeFragment.pendingUrl = null
                    liveRoomInfo ?: return@collect
                    // 未登录时直接返回
                    if (VzanSPUtils.getUserId().isEmpty()) return@collect

                    // 检查是否有域名和店铺切换ID
                    val domainHost = liveRoomInfo.mDomainHost?.takeIf { it.isNotBlank() } ?: return@collect
                    val shopSwitchId = liveRoomInfo.mShopSwitch?.id?.takeIf { it.isNotBlank() } ?: return@collect

                    // 构建直播主页URL
                    val url = "${domainHost.trimEnd('/')}/$MINE_PATH?zbid=$shopSwitchId"

                    // pageResumed is set in onResume and cleared in onPause, so a room change
                    // while the page is paused waits for the next resume.
                    if (viewModel.pageResumed) {
                        // 页面处于前台，立即处理重定向
                        redirectToLiveRoom()
                    } else {
                        // 保存到变量，等待 onResume 时处理
                        this@TbsWeFragment.liveRoomInfo = liveRoomInfo
                        this@TbsWeFragment.pendingUrl = url
                    }
                }
        }

        // 监听审核模式变化，更新顶部栏布局
        lifecycleScope.launch { LiveRoomsSwitchUtils.mAuditVersionFlow.collect { updateTopBarLayout(it) } }

        lifecycleScope.launch {
            viewModel.applyInsetsSharedFlow.collect { event ->
                LogUtils.info("=====left==mApplyWindowInsetsFlow=====insets===" + event.insets)
                val imeVisible = event.insets.isVisible(WindowInsetsCompat.Type.ime())
                val imeHeight = event.insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
                val navigationBarbottom =
                    event.insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
                val navigationBartop =
                    event.insets.getInsets(WindowInsetsCompat.Type.navigationBars()).top
                val statusBar =
                    event.insets.getInsets(WindowInsetsCompat.Type.systemBars())
                LogUtils.info("=====left==" + statusBar.left + "===" + statusBar.right + "=====navBarbottom=" + navigationBarbottom + "navBarTop:" + navigationBartop + "========" + webViewModel.pathCache)

                // When the keyboard is showing, the bottom padding is the IME inset minus 60 dp
                // and minus the navigation-bar bottom. For example, an IME inset of 900 px, 60 dp
                // as 180 px and a navigation bar of 120 px give 600 px. Otherwise the
                // navigation-bar top inset is used.
                binding.root.setPadding(statusBar.left,
                    statusBar.top,
                    statusBar.right,
                    if (imeVisible) imeHeight - WebViewConfig.dp2px(
                        requireActivity(), 60f
                    ) - navigationBarbottom else navigationBartop)
            }
        }
    }

    override fun initView() {
        // 注册结果处理器
        scanLauncher
        // Reading both lazy launchers here registers them while the view is being set up.
        // Fragments reject registration once they are started, so waiting for the first click
        // would be too late.
        shopSwitchLauncher
        // The controller is created hidden. It gets the root and top-bar views and a callback that
        // opens the same shop-switch screen as tvShopSwitch.
        quickSwitchController = ShopLiveQuickSwitchController(
            this,
            binding.root,
            binding.rlTop,
            false,
            { openShopSwitchActivity() }
        )
        quickSwitchController.hide()

        // 初始化顶部栏布局
        updateTopBarLayout()
        binding.tvShopSwitch.setOnClickListener { openShopSwitchActivity() }

        // 显示回到直播间按钮
        ViewUtils.setVisible(binding.tvRedirect, true)
        binding.tvRedirect.setOnClickListener {
            redirectToLiveRoom()
        }

        // 返回按钮：系统后退
        binding.ivBack.setOnClickListener { if (!ClickThrottle.isThrottled(200)) activity?.onBackPressedDispatcher?.onBackPressed() }

        // 设置：打开软件设置
        binding.ivSettings.setOnClickListener {
            IntentUtils.startSoftwareSettingsActivity(requireActivity())
        }

        // 扫码：申请相机权限后打开扫描页
        binding.tvScan.setOnClickListener {
            val permission = arrayOf(Manifest.permission.CAMERA)
            // The scan screen opens only when every requested permission, here just the camera, is
            // granted. A partial or refused grant does nothing.
            XXPermissions.with(requireActivity())
                .permission(*permission)
                .interceptor(PermissionMessage(com.norvovia.R.string.base_web_scan_permission_request))
                .request { _, all ->
                    if (!all) return@request
                    scanLauncher.launch(IntentUtils.startQRCodeScan(requireActivity()))
                }
        }
    }

    /**
     *  根据页面URL控制返回按钮显示
     */
    override fun onWebPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        super.onWebPageStarted(view, url, favicon)
        // 非客服页的我的页隐藏返回按钮
        val isCustomerServicePage = url?.contains(CUSTOMER_SERVICE_PATH) == true
        val isMinePage = url?.contains(MINE_PATH) == true
        LogUtils.debug(logTag, "" + isCustomerServicePage)
        LogUtils.debug(logTag, "" + isMinePage)

        // A null URL matches neither path, so the back button shows. It is hidden only on the mine
        // page, unless the URL also contains the customer-service path.
        val shouldShowBack =
            isCustomerServicePage || !isMinePage
        ViewUtils.setVisible(binding.ivBack, shouldShowBack)
    }


    /**
     * 回到直播间：拼接 {域名}/live/m/mine/index?zbid={店铺切换ID} 并加载，同时清空待处理的直播间信息和URL
     *
     * @param expectedUrl 可选参数，预期的URL。如果传入，则只有当其与拼接出的URL一致、且待处理的直播间信息与当前一致时才执行重定向
     * @return true 表示已触发重定向，false 表示被跳过
     */
    private fun redirectToLiveRoom(expectedUrl: String? = null): Boolean {
        // The target is rebuilt from the flow's current value, not from the stored liveRoomInfo,
        // so it always reflects the latest selected room.
        val currShopModel = LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value ?: return false
        val domain =
            currShopModel.mDomainHost?.takeIf { it.isNotBlank() } ?: return false
        val switchId =
            currShopModel.mShopSwitch?.id?.takeIf { it.isNotBlank() } ?: return false
        val url = "${domain.trimEnd('/')}/$MINE_PATH?zbid=$switchId"
        // Pending state is cleared before the expected-URL check, so a stale pending redirect is
        // dropped even when it is skipped.
        val oldLiveRoomInfo = liveRoomInfo
        liveRoomInfo = null
        pendingUrl = null
        // 预期URL校验
        if (expectedUrl != null && (expectedUrl != url || oldLiveRoomInfo != currShopModel)) {
            return false
        }
        loadUrl(url)
        return true
    }

    /**
     * 视图已创建时执行回到直播间
     */
    fun redirectToLiveRoomIfPossible(): Boolean {
        // 视图未创建时不重定向
        if (view == null) {
            // Returns false when there is no view, because loading a URL needs the view-backed
            // WebView.
            return false
        }
        // Called without an expected URL, so the redirect goes to whichever room is current.
        return redirectToLiveRoom()
    }

    /**
     * 更新顶部栏布局：扫码按钮、店铺切换按钮的显示及标题留白（x256/x216）
     *
     * @param isAuditVersion 审核模式开关，审核模式下不显示店铺切换按钮
     */
    private fun updateTopBarLayout(
        isAuditVersion: Boolean = VzanSPUtils.isAuditVersion
    ) {
        val setting = VzanSPUtils.appBasicSetting
        ViewUtils.setVisible(binding.tvScan, setting.shouldShowTopScan(true))
        // Shown for a setting value of 1 or -1 and hidden for any other value, or whenever audit
        // mode is on.
        val shouldShowShopSwitch = !isAuditVersion &&
                (setting.topTabSwitchZbOpen == 1 || setting.topTabSwitchZbOpen == -1)
        ViewUtils.setVisible(binding.tvShopSwitch, shouldShowShopSwitch)

        // The same value is set for start and end so the title stays symmetric: x256 when the
        // shop-switch button takes space, x216 otherwise.
        val margin = resources.getDimensionPixelSize(
            if (shouldShowShopSwitch) com.vellevik.lib_res.R.dimen.x256 else com.vellevik.lib_res.R.dimen.x216
        )
        val llTitle = binding.llTitle
        val lp = llTitle.layoutParams as ViewGroup.MarginLayoutParams
        lp.marginStart = margin
        lp.marginEnd = margin
        llTitle.layoutParams = lp
    }

    /** ActivityResult 回调：扫码结果 */
    private fun onScanResult(result: ActivityResult) {
        // A cancelled scan or a result without the "scan_result" extra is ignored. A scanned
        // string is passed to the web view model with the fixed argument "1".
        result.data?.getStringExtra("scan_result")?.let {
            LogUtils.info("===========scan_result======$it")
            webViewModel.onScanQrcode(this, it, "1")
        }
    }

    override fun onResume() {
        super.onResume()

        viewModel.pageResumed = true

        // 处理待重定向请求（如果存在）
        pendingUrl?.let {
            // The stored URL is passed as the expected URL, so the replay happens only if the
            // current room still produces the same URL and room.
            redirectToLiveRoom(it)
        }
    }

    override fun onPause() {
        super.onPause()
        // Clearing the flag makes later room changes wait for the next onResume.
        viewModel.pageResumed = false
    }

    override fun onTitleChanged(title: String) {
        binding.tvTitle.text = title
    }

    override fun onLoadProgress(newProgress: Int) {
    }

    override fun onUrlChanged(url: String) {
        binding.tvUrl.text = url
        showIfDebug(binding.tvUrl)
    }

    override fun onMessageEvent(event: MessageEvent<Any>) {
        super.onMessageEvent(event)
        // Event codes other than these two are handled only by the superclass.
        when (event.code) {
            // 重新加载页面
            655378 -> {
                // Reloads the current page in place.
                webView?.reload()
            }

            655366 -> {
                // Uses the base class refresh path instead of a plain WebView reload.
                toRefresh()
            }
        }
    }

    override fun inflateBinding(
        inflater: LayoutInflater, container: ViewGroup?
    ): FragmentTbsWeBinding {
        return FragmentTbsWeBinding.inflate(inflater, container, false)
    }
}
