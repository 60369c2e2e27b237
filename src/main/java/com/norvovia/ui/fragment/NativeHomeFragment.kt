/*
 * Hosts the native home screen as a Compose page on top of BaseMviFragment. The UI draws from the
 * view model's stateFlow, user actions go back as ScanIntent values through viewModel.dispatch,
 * and one-off SettingsIntent effects arrive in handleEffect to show toasts, open pages or start a
 * scan. Scanning runs through requestCameraScan, which stores the region in pendingRegion, asks
 * for the camera permission and launches scanLauncher; onScanResult then hands the code and that
 * region to the view model. Lifecycle callbacks and onHiddenChanged keep the view model told
 * whether the page is visible, while isVisibleState carries the same fact to child composables
 * through LocalHomeIsVisible.
 */
package com.norvovia.ui.fragment

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.vellevik.lib_base.base.mvi.BaseMviFragment
import com.vellevik.lib_base.bean.MessageEvent
import com.vellevik.lib_base.utils.BusRegistry
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.ToastUtil
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.R
import com.norvovia.bean.MainLiveRoomInfo
import com.norvovia.components.LocalHomeIsVisible
import com.norvovia.controller.PangolinApi
import com.norvovia.ui.home.ShopLiveSwitchActivity
import com.norvovia.utils.IntentUtils
import com.norvovia.utils.LiveRoomsSwitchUtils
import com.norvovia.utils.SiteInfoDataStore
import com.norvovia.utils.grayScale
import com.norvovia.viewmodel.LiveInfoUiState
import com.norvovia.viewmodel.NativeHomeViewModel
import com.norvovia.viewmodel.ScanIntent
import com.norvovia.viewmodel.SettingsIntent
import com.hjq.permissions.XXPermissions
import permission.PermissionMessage
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 原生首页 Fragment
 */
class NativeHomeFragment :
    BaseMviFragment<
        NativeHomeViewModel,
        LiveInfoUiState,
        ScanIntent,
        SettingsIntent,
        >() {

    override fun getViewModelClass(): Class<NativeHomeViewModel> = NativeHomeViewModel::class.java


    // ---- 页面可见状态，通过 CompositionLocal 注入子组件 ----

    private val isVisibleState = mutableStateOf(true)

    /**
     * NavigateToSettings and OpenH5 both open the same H5 activity with the effect's url;
     * StartScan carries a region and goes through the permission check in requestCameraScan rather
     * than straight to the scanner.
     */
    override fun handleEffect(effect: SettingsIntent) {
        when (effect) {
            is SettingsIntent.ShowToast -> ToastUtil.showToast(effect.msg)
            is SettingsIntent.NavigateToSettings ->
                IntentUtils.startH5TopicLiveActivity(requireActivity(), effect.url)

            is SettingsIntent.StartScan -> requestCameraScan(effect.region)
            is SettingsIntent.OpenH5 ->
                IntentUtils.startH5TopicLiveActivity(requireActivity(), effect.url)

            is SettingsIntent.OpenAgent ->
                IntentUtils.startAgentActivity(requireActivity(), effect.url, effect.encryId)

        }
    }

    /**
     * 观察直播间信息流，直播间变化时通知 ViewModel
     */
    fun observeLiveRoomInfo() {
        // Declared outside repeatOnLifecycle so it keeps its value when collection stops at STOP
        // and restarts at START; an info equal to the last one is then not dispatched again. Each
        // call of observeLiveRoomInfo starts from null.
        var lastRoomInfo: MainLiveRoomInfo? = null
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                LiveRoomsSwitchUtils.mLiveRoomInfoFlow.collect { info ->
                    info?.let {
                        // Null emissions are ignored. While getUserId is empty, lastRoomInfo is
                        // not updated, so the same info still triggers LiveRoomInfoChanged if the
                        // flow emits it again after a user id is stored.
                        if (it != lastRoomInfo && VzanSPUtils.getUserId().isNotEmpty()) {
                            lastRoomInfo = it
                            viewModel.dispatch(ScanIntent.LiveRoomInfoChanged)
                        }
                    }
                }
            }
        }
    }


    // ---- 扫码启动器 ----
    private val scanLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result -> onScanResult(result) }
    private fun onScanResult(result: ActivityResult) {
        // A result with no data intent gives null here.
        val scanResult = result.data?.getStringExtra("scan_result")
        val region = pendingRegion
        LogUtils.logWithTag(
            "NativeHomeFragment",
            "mScanLauncher scanResult=$scanResult, region=$region"
        )
        // Both the scanned code and the region saved by requestCameraScan must be non-blank,
        // otherwise the result is dropped; pendingRegion is cleared in every case so a later
        // result cannot reuse an old region.
        if (!scanResult.isNullOrBlank() && !region.isNullOrBlank()) {
            viewModel.dispatch(ScanIntent.HandleScanResult(scanResult, region, activity))
        }
        pendingRegion = null
    }

    /**
     * Registered in a property initializer, like scanLauncher, because the Activity Result API
     * requires registration before the fragment is created.
     */
    private val shopSwitchLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result -> onShopSwitchResult(result) }

    private fun onShopSwitchResult(it: ActivityResult) {
    }

    // 等待扫码结果时的区域参数
    private var pendingRegion: String? = null

    /**
     * Incremented only on a hidden-to-shown change in onHiddenChanged, not in onResume; as Compose
     * state, each change recomposes MviContent, which passes it to HomeOverlayContent.
     */
    var resumeCount by mutableIntStateOf(0)

    fun requestCameraScan(region: String) {
        // With no attached activity the request is dropped without touching pendingRegion.
        // Otherwise the region is stored before the permission dialog so onScanResult can pair it
        // with the scanned code; a denied permission clears it again.
        val activity = activity ?: return
        pendingRegion = region
        val permissions = arrayOf(Manifest.permission.CAMERA)
        XXPermissions.with(activity)
            .permission(*permissions)
            .interceptor(PermissionMessage(R.string.base_web_scan_permission_request))
            .request { _, isAllGranted ->
                if (isAllGranted) {
                    scanLauncher.launch(IntentUtils.startQRCodeScan(activity))
                } else {
                    ToastUtil.showToast("需要相机权限才能扫码")
                    pendingRegion = null
                }
            }
    }

    private fun refreshData() {
        viewModel.dispatch(ScanIntent.Refresh)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The fragment instance can outlive its view and onDestroyView leaves isVisibleState
        // false, so it is reset from isHidden for each new view.
        isVisibleState.value = !isHidden
        SiteInfoDataStore.init(requireContext())
        // 同步预加载缓存数据
        runBlocking {
            // SiteInfoDataStore is initialised first; runBlocking then makes onCreateView wait
            // until this call returns before super builds the view.
            viewModel.preloadCacheIfExists()
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Matched by unregister in onDestroyView, so onMessageEvent is delivered only while the
        // view exists.
        BusRegistry.register(this)
        observeLiveRoomInfo()
    }

    override fun onDestroyView() {
        viewModel.dispatch(ScanIntent.VisitVisibilityChanged(false))
        isVisibleState.value = false
        BusRegistry.unregister(this)
        super.onDestroyView()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(messageEvent: MessageEvent<Any?>) {
        // Only this code is handled; any other MessageEvent is ignored. Open bind popups are
        // closed first from the current state, then a Refresh is dispatched.
        if (messageEvent.code == 655378) {
            LogUtils.log("========NativeHomeFragment====POST_H5_TO_BIND_PROXY_SUCCESS=======")
            dispatchPendingEvents()
            refreshData()
        }
    }

    override fun onResume() {
        super.onResume()
        // Every true report, here or in onHiddenChanged, happens while the fragment is resumed and
        // shown; onPause and onDestroyView report false.
        viewModel.dispatch(ScanIntent.VisitVisibilityChanged(!isHidden))
    }

    override fun onPause() {
        viewModel.dispatch(ScanIntent.VisitVisibilityChanged(false))
        super.onPause()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Example: unhiding while paused sends false here and the later onResume sends true;
        // unhiding while resumed sends true at once. PageHidden or PageShown is sent in addition
        // on every hidden change.
        viewModel.dispatch(ScanIntent.VisitVisibilityChanged(!hidden && isResumed && view != null))
        isVisibleState.value = !hidden
        when (hidden) {
            // 片段被隐藏
            true -> {
                viewModel.dispatch(ScanIntent.PageHidden)
            }
            // 从隐藏变为展示
            false -> {
                resumeCount += 1
                viewModel.dispatch(ScanIntent.PageShown)
            }

        }
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun MviContent() {
        // Collected only while the view lifecycle is at least STARTED. manager is the host
        // activity and keys the remembered lambdas that need it.
        val uiState by viewModel.stateFlow.collectAsStateWithLifecycle()
        val manager = requireActivity()
        // 按模板类型拆分：类型 9、5、31 单独取出，其余（除 55 外）组成主列表
        val ossPngBean = remember(uiState.tempJsonList) { uiState.tempJsonList.find { it.type == "9" } }
        val categoryBean = remember(uiState.tempJsonList) { uiState.tempJsonList.find { it.type == "5" } }
        val messageBoardBean = remember(uiState.tempJsonList) { uiState.tempJsonList.find { it.type == "31" } }
        val templateJsonBeanList = remember(uiState.tempJsonList) {
            uiState.tempJsonList.filter { it.type != "9" && it.type != "31" && it.type != "55" && it.type != "5" }
        }
        // Runs on the first composition and again whenever the in-use template changes, passing
        // the current value to PangolinApi.bindTemplate.
        LaunchedEffect(uiState.inuseTemplateBean) {
            PangolinApi.bindTemplate(uiState.inuseTemplateBean)
        }
        // The page's content is ready once its data is in: the placeholder gives way.
        LaunchedEffect(uiState.isHomeDataReady) {
            // SetReady is dispatched only when the flag is true; a change back to false dispatches
            // nothing.
            if (uiState.isHomeDataReady) viewModel.dispatch(ScanIntent.SetReady)
        }

        val primaryColor = colorResource(R.color.color_main)

        val pullToRefreshState = rememberPullToRefreshState()
        val preloadStates = rememberLazyListState()
        // 刷新结束后列表回到顶部
        LaunchedEffect(uiState.isRefreshing) {
            // Also runs on first composition, so with isRefreshing false at that point the list is
            // scrolled to item 0 at once.
            if (!uiState.isRefreshing) {
                preloadStates.scrollToItem(0)
            }
        }
        LogUtils.log("=========MviContent=========${templateJsonBeanList.size}")
        // Gray mode is on only when enableGray is the string 1; a missing siteInfo or liveSet
        // gives false.
        val enableGray = uiState.siteInfo?.liveSet?.enableGray == "1"
        val memberPopupShowRequestVersion = uiState.memberPopupShowRequestVersion
        // The callbacks are remembered, keyed on viewModel or manager, so recomposition hands the
        // child composables the same lambda instances.
        val onRefreshClick: () -> Unit =
            remember(viewModel) { { viewModel.dispatch(ScanIntent.Refresh) } }
        val onQuickActionClick: () -> Unit =
            remember(viewModel) { { viewModel.dispatch(ScanIntent.QuickAction) } }
        val onScanClick: () -> Unit =
            remember { { this@NativeHomeFragment.requestCameraScan("0") } }
        val onShopSwitchClick: () -> Unit =
            remember(manager) {
                { shopSwitchLauncher.launch(ShopLiveSwitchActivity.createIntent(manager)) }
            }
        val onSoftwareSettingsClick: () -> Unit = remember(manager) {
            { IntentUtils.startSoftwareSettingsActivity(manager) }
        }
        val onAgentListClick: () -> Unit =
            remember(viewModel) { { viewModel.dispatch(ScanIntent.AgentListClick) } }

        val onTemplateItemClick: (Int) -> Unit =
            remember(viewModel) { { id -> viewModel.dispatch(ScanIntent.CheckPointsProduct(id)) } }

        val onScan = remember(viewModel) { { region: String -> viewModel.dispatch(ScanIntent.ScanButtonClick(region)) } }
        val onLiveRoomSwitch = remember(viewModel) { { viewModel.dispatch(ScanIntent.LiveRoomSwitch) } }
        val onMessageBoard = remember(viewModel) { { viewModel.dispatch(ScanIntent.MessageBoard) } }
        val onSettings = remember(viewModel) { { viewModel.dispatch(ScanIntent.Settings) } }
        val onSwitchAgent = remember(viewModel) { { viewModel.dispatch(ScanIntent.SwitchAgent) } }
        val onBindAccount = remember(viewModel) { { agentId: String -> viewModel.dispatch(ScanIntent.BindAgentById(agentId)) } }

        val onOpenImBind = remember(viewModel) { { viewModel.dispatch(ScanIntent.OpenImBind) } }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .grayScale(enabled = enableGray),
            contentAlignment = Alignment.TopStart,
        ) {
            // The provided value is read from isVisibleState, so children of HomeMainContent see
            // the changes made in onCreateView, onHiddenChanged and onDestroyView;
            // HomeOverlayContent sits outside this provider.
            CompositionLocalProvider(LocalHomeIsVisible provides isVisibleState.value) {
                HomeMainContent(
                    templateJsonBeanList = templateJsonBeanList,
                    ossPngBean = ossPngBean,
                    anInUseTemplateJsonBean = uiState.inuseTemplateBean,
                    siteInfo = uiState.siteInfo,
                    themeColor = uiState.themeColor,
                    versionName = uiState.versionName,
                    isFollowed = uiState.isFollowed,
                    isRefreshing = uiState.isRefreshing,
                    pullToRefreshState = pullToRefreshState,
                    preloadStates = preloadStates,
                    primaryColor = primaryColor,
                    followInfo = uiState.followInfo,
                    isFollowInfoReady = uiState.isFollowInfoReady,
                    storeIsProtected = uiState.storeIsProtected,
                    zbid = uiState.zbid,
                    pageBgType = uiState.pageBgType,
                    pageBgColor = uiState.pageBgColor,
                    pageBgImage = uiState.pageBgImage,
                    pageBgShowType = uiState.pageBgShowType,
                    onRefreshClick = onRefreshClick,
                    onQuickActionClick = onQuickActionClick,
                    onScanClick = onScanClick,
                    onShopSwitchClick = onShopSwitchClick,
                    onSoftwareSettingsClick = onSoftwareSettingsClick,
                    onAgentListClick = onAgentListClick,
                    onTemplateItemClick = onTemplateItemClick,
                    generalizeRule = uiState.generalizeRule,
                )
            }
            // Gets ossPngBean from resolveOssPngBean, not the type 9 item given to
            // HomeMainContent.
            HomeOverlayContent(
                isContentReady = uiState.isContentReady,
                isFollowInfoReady = uiState.isFollowInfoReady,
                showAgentBindView = uiState.showAgentBindView,
                isBindingAgentById = uiState.isBindingAgentById,
                agentBindViewData = uiState.agentBindViewData,
                showBindActionSheet = uiState.showBindActionSheet,
                showBindAgentIdPopup = uiState.showBindAgentIdPopup,
                onScan = onScan,
                onLiveRoomSwitch = onLiveRoomSwitch,
                onMessageBoard = onMessageBoard,
                onSettings = onSettings,
                onSwitchAgent = onSwitchAgent,
                onBindAccount = onBindAccount,
                onOpenImBind = onOpenImBind,
                categoryBean = categoryBean,
                messageBoardBeanList = messageBoardBean,
                ossPngBean = resolveOssPngBean(uiState),
                memberPopupShowRequestVersion = memberPopupShowRequestVersion,
                resumeCount = resumeCount,
                followInfo = uiState.followInfo,
                siteInfo = uiState.siteInfo,
                liveRoomInfo = uiState.liveRoomInfo,
                zbid = uiState.zbid,
            )
            LogUtils.log("========更新缓存数据==2222====" + uiState.isContentReady)
            // Drawn last in the Box, the placeholder covers the main and overlay content until
            // isContentReady becomes true.
            if (!uiState.isContentReady) {
                HomePlaceholder(uiState.themeColor)
            }

        }
    }


    // ---- 私有辅助函数 ----

    // 绑定代理成功后，关闭当前仍在显示的绑定相关弹窗
    fun dispatchPendingEvents() {
        // Reads one snapshot of the state, so each flag is tested as it was before any of these
        // dispatches. The intents are the same ones the overlay's onLiveRoomSwitch, onSwitchAgent
        // and onOpenImBind callbacks send.
        val currentState = viewModel.stateFlow.value
        if (currentState.showAgentBindView) viewModel.dispatch(ScanIntent.LiveRoomSwitch)
        if (currentState.showBindActionSheet) viewModel.dispatch(ScanIntent.SwitchAgent)
        if (currentState.showBindAgentIdPopup) viewModel.dispatch(ScanIntent.OpenImBind)
    }

    companion object {
        /**
         * Factory method to instantiate the Fragment
         * @return A new instance of NativeHomeFragment
         */
        fun newInstance() =
            NativeHomeFragment()
    }
}
