/*
 * Renders the mine page through a Compose MVI base: UI intents go to NativeMineViewModel, and its
 * NavigationEvent effects become activity launches, a permission-gated QR scan, or toasts. The
 * fragment keeps the view model's visibility in step with pause, resume and hidden changes, and
 * dispatches Refresh whenever the room held by LiveRoomsSwitchUtils changes. Room changes arrive
 * by two paths: a flow collected while the view is started, and bus messages or onResume
 * re-reading the flow's current value. currentRoomInfo and pendingRoomRefresh are shared by both
 * paths, so a room already refreshed off-screen is not refreshed again on resume.
 */
package com.norvovia.ui.fragment

import permission.PermissionMessage
import android.Manifest
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.vellevik.lib_base.base.mvi.BaseMviFragment
import com.vellevik.lib_base.bean.MessageEvent
import com.vellevik.lib_base.utils.BusRegistry
import com.vellevik.lib_base.utils.ToastUtil
import com.norvovia.R
import com.norvovia.bean.MainLiveRoomInfo
import com.norvovia.controller.ScanController
import com.norvovia.flutter.model.FlutterPageSpec
import com.norvovia.utils.IntentUtils
import com.norvovia.utils.LiveRoomsSwitchUtils
import com.norvovia.utils.SiteInfoDataStore
import com.norvovia.viewmodel.MineIntent
import com.norvovia.viewmodel.MineUiState
import com.norvovia.viewmodel.NativeMineViewModel
import com.norvovia.viewmodel.NavigationEvent
import fc.Content
import com.hjq.permissions.XXPermissions
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import vzan.live.chuan_shan_jia.activity.ShortPlayCollectionListActivity
import vzan.live.chuan_shan_jia.activity.ShortPlayUnlockListActivity

internal class NativeMineFragment : BaseMviFragment<NativeMineViewModel, MineUiState, MineIntent, NavigationEvent>() {

    /**
     * Registered as a property initializer because result launchers must be registered before the
     * fragment reaches CREATED; results always return to handleScanResult.
     */
    private val scanLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        handleScanResult(result)
    }

    /**
     * Last room accepted by updateRoomInfo; compared by equality to drop repeated emissions of the
     * same room.
     */
    private var currentRoomInfo: MainLiveRoomInfo? = null

    // Set when the room changed while the page was not visible; the next onResume then skips its own refresh.
    private var pendingRoomRefresh = false

    override fun getViewModelClass(): Class<NativeMineViewModel> = NativeMineViewModel::class.java

    @Composable
    override fun MviContent() {
        val state by viewModel.stateFlow.collectAsStateWithLifecycle()
        Content(state, viewModel::dispatch)
    }

    override fun handleEffect(effect: NavigationEvent) {
        when (effect) {
            NavigationEvent.OpenScan -> startQrScan()
            is NavigationEvent.OpenH5 -> IntentUtils.startH5TopicLiveActivity(
                requireActivity(),
                effect.url
            )

            is NavigationEvent.OpenFlutter -> {
                // Only the url's state query parameter is forwarded: a url ending in ?state=2
                // passes state 2, and one without it passes "0"; route and source are fixed.
                val uri = Uri.parse(effect.url)
                IntentUtils.startFlutterActivity(
                    requireActivity(),
                    FlutterPageSpec(
                        route = "/order",
                        source = "order_list",
                        arguments = mapOf("state" to (uri.getQueryParameter("state") ?: "0"))
                    )
                )
            }

            is NavigationEvent.OpenLegacyMine -> IntentUtils.startH5TopicLiveActivity(
                requireActivity(),
                effect.url
            )

            is NavigationEvent.OpenAgent -> IntentUtils.startAgentActivity(
                requireActivity(),
                effect.url,
                effect.encryId
            )

            is NavigationEvent.OpenDramaCenterPage -> {
                // Only the page names collection and unlock map to screens; any other name shows a
                // toast instead.
                val intent = when (effect.pageName) {
                    "collection" -> ShortPlayCollectionListActivity.newIntent(requireActivity())
                    "unlock" -> ShortPlayUnlockListActivity.newIntent(requireActivity())
                    else -> null
                }
                if (intent != null) {
                    startActivity(intent)
                } else {
                    ToastUtil.m("功能暂不可用")
                }
            }

            is NavigationEvent.ShowToast -> ToastUtil.m(effect.message)
        }
    }

    private fun handleScanResult(result: ActivityResult) {
        // Returns when the result has no data or no scan_result extra, such as a cancelled scan.
        val code = result.data?.getStringExtra("scan_result") ?: return
        if (!code.isNullOrBlank()) {
            // Tied to the view lifecycle, so the scan handling is cancelled if the view is
            // destroyed first; a missing room id is sent as an empty string.
            viewLifecycleOwner.lifecycleScope.launch {
                ScanController.handleScan(
                    code,
                    "1",
                    LiveRoomsSwitchUtils.getZBId() ?: "",
                    activity
                )
            }
        }
    }

    private fun startQrScan() {
        val activity = activity ?: return
        // The scanner opens only when the camera permission is fully granted, and it opens through
        // scanLauncher so its result reaches handleScanResult.
        XXPermissions.with(activity)
            .permission(Manifest.permission.CAMERA)
            .interceptor(PermissionMessage(R.string.base_web_scan_permission_request))
            .request { _, allGranted ->
                if (allGranted) {
                    scanLauncher.launch(IntentUtils.startQRCodeScan(activity))
                } else {
                    ToastUtil.m("需要相机权限才能扫码")
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SiteInfoDataStore.init(requireContext())
    }

    override fun onDestroyView() {
        // Reports the page hidden and leaves the bus together, undoing the registration made in
        // onViewCreated so no bus event runs against a destroyed view.
        viewModel.dispatch(MineIntent.VisibleChanged(visible = false))
        BusRegistry.unregister(this)
        super.onDestroyView()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Becoming visible while already resumed clears the flag, so the next onResume refreshes
        // again instead of skipping.
        if (!hidden && isResumed) {
            pendingRoomRefresh = false
        }
        viewModel.dispatch(MineIntent.VisibleChanged(visible = !hidden && isResumed && view != null))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent<Any>) {
        when (event.code) {
            // These two bus codes both re-read the current room; all other codes are ignored.
            655368,
            655378 -> refreshRoomInfo()
        }
    }

    override fun onPause() {
        viewModel.dispatch(MineIntent.VisibleChanged(visible = false))
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // A hidden fragment can still be resumed, so visibility on resume follows isHidden.
        viewModel.dispatch(MineIntent.VisibleChanged(visible = !isHidden))
        // The flag is used once: Refresh was already dispatched when the room changed off-screen,
        // so a second one is skipped here.
        if (pendingRoomRefresh) {
            pendingRoomRefresh = false
            return
        }
        refreshRoomInfo()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        BusRegistry.register(this)
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops below STARTED and restarts on return; updateRoomInfo's equality
            // check drops a room that was already handled.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                LiveRoomsSwitchUtils.mLiveRoomInfoFlow.collect { roomInfo ->
                    if (roomInfo == null) {
                        // Clearing both fields means the next non-null room always counts as a
                        // change.
                        currentRoomInfo = null
                        pendingRoomRefresh = false
                        return@collect
                    }

                    updateRoomInfo(roomInfo)
                }
            }
        }
    }

    private fun updateRoomInfo(roomInfo: MainLiveRoomInfo, isLiveCallback: Boolean = false) {
        // Rooms without a non-blank shop switch id are ignored and do not replace currentRoomInfo.
        val switchId = roomInfo.mShopSwitch?.id
        if (switchId.isNullOrBlank()) {
            return
        }
        // isLiveCallback skips the duplicate check, so bus events and onResume can refresh the
        // same room again.
        if (!isLiveCallback && roomInfo == currentRoomInfo) {
            return
        }

        currentRoomInfo = roomInfo
        // Refresh is still dispatched while off-screen; the flag only stops onResume from sending
        // another.
        if (!isResumed || isHidden) {
            pendingRoomRefresh = true
        }
        viewModel.dispatch(MineIntent.Refresh)
    }

    private fun refreshRoomInfo() {
        val roomInfo = LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value ?: return
        // If the flow's value equals the stored room, isLiveCallback is true and Refresh is
        // forced; a different room takes the normal change path.
        val isLiveCallback = currentRoomInfo == roomInfo
        updateRoomInfo(roomInfo, isLiveCallback)
    }

    companion object {
        fun newInstance() = NativeMineFragment()
    }
}
