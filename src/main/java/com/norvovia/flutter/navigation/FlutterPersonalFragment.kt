/*
 * Hosts the "My" page as a FlutterFragment on a cached engine that outlives the fragment, and
 * pushes session updates to it instead of rebuilding the engine. The engine is registered in
 * onAttach before super.onAttach. Later, room, refresh and audit-version flows, bus events, resume
 * and re-show all funnel into synchronizeSession. synchronizeSession compares a freshly built
 * session map with lastSession and notifies the bridge only on a difference. refreshPersonal adds
 * an agent-bound notification whenever no session change was delivered.
 */
package com.norvovia.flutter.navigation

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.vellevik.lib_base.bean.MessageEvent
import com.vellevik.lib_base.utils.BusRegistry
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.bean.MainLiveRoomInfo
import com.norvovia.flutter.bridge.FlutterBridgeRegistry
import com.norvovia.flutter.engine.FlutterEngineManager
import com.norvovia.utils.LiveRoomsSwitchUtils
import io.flutter.embedding.android.FlutterFragment
import io.flutter.embedding.android.RenderMode
import io.flutter.embedding.engine.FlutterEngineCache
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 个人中心 Fragment。
 *
 * 该 Fragment 继承 [FlutterFragment]，展示“我的”页。
 * 当直播间、审核版本等状态变化时，通过 session 通知推送新引导数据，不重建 Engine。
 */
class FlutterPersonalFragment : FlutterFragment() {

    /**
     * Fixed page spec whose engine id keys the engine cache, the bridge notifications and the host
     * detach.
     */
    private val pageSpec = FlutterPageSpecs.homePersonal()
    /**
     * Back handling last requested by the framework, kept so it can be reapplied when the fragment
     * is shown again.
     */
    private var frameworkHandlesBack = false
    /**
     * Last session map pushed or taken as baseline; null forces the next sync to push.
     */
    private var lastSession: Map<String, Any?>? = null
    internal var roomUpdatedWhileHidden = false

    /**
     * With room info present, a sync that sends nothing or reports false falls back to an
     * agent-bound notification, so the page is always poked.
     */
    internal fun refreshPersonal() {
        if (LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value != null && !synchronizeSession()) {
            FlutterBridgeRegistry.notifyAgentBound(pageSpec.fragmentEngineId())
        }
    }

    /**
     * Returns false without notifying when there is no room info, no attached context or an
     * unchanged session.
     */
    internal fun synchronizeSession(): Boolean {
        if (LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value == null) return false
        val context = context ?: return false
        val session = FlutterBootstrapContextFactory.create(context, pageSpec).toMap()
        if (session == lastSession) return false
        // Recorded before notifying, so a session the bridge reports false for is not re-sent
        // until it changes again.
        lastSession = session
        return FlutterBridgeRegistry.notifySessionChanged(pageSpec.fragmentEngineId())
    }

    override fun onAttach(context: Context) {
        // Throws if the activity does not implement FlutterBridgeHost.
        val host = context as com.norvovia.flutter.bridge.FlutterBridgeHost
        // Checked before getOrCreateFragmentEngineId so it reflects whether an engine was already
        // cached.
        val reusedEngine = FlutterEngineCache.getInstance().get(pageSpec.fragmentEngineId()) != null
        FlutterEngineManager.getOrCreateFragmentEngineId(pageSpec, host)
        // 首次附着时初始化基线即可完成数据交付，无需再补发一次 session 事件。
        lastSession = if (reusedEngine) null
        else FlutterBootstrapContextFactory.create(context, pageSpec).toMap()
        // Runs after the engine is registered, since the superclass looks up the cached engine by
        // its id during attach.
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with the unregister in onDestroy.
        BusRegistry.register(this)
        lifecycleScope.launch {
            var previousRoomInfo: MainLiveRoomInfo? = null
            LiveRoomsSwitchUtils.mLiveRoomInfoFlow.collect { roomInfo ->
                if (roomInfo == null || roomInfo == previousRoomInfo) return@collect
                val changed = previousRoomInfo
                previousRoomInfo = roomInfo
                // Marks the change for onHiddenChanged; the sync below still runs while hidden.
                if (isHidden) roomUpdatedWhileHidden = true
                // The first room seen and a shop-switch id change only resync, e.g. id 5 to 7; the
                // same id, e.g. 5 to 5, uses refreshPersonal's fallback.
                if (changed != null && changed.mShopSwitch?.id == roomInfo.mShopSwitch?.id) {
                    refreshPersonal()
                } else {
                    synchronizeSession()
                }
            }
        }
        // Any emission triggers a sync; unchanged sessions are dropped by the lastSession
        // comparison.
        lifecycleScope.launch { VzanSPUtils.refreshFlow.collect { synchronizeSession() } }
        lifecycleScope.launch { LiveRoomsSwitchUtils.mAuditVersionFlow.collect { synchronizeSession() } }
    }

    override fun onDestroy() {
        BusRegistry.unregister(this)
        super.onDestroy()
    }

    override fun onDetach() {
        // Read before super.onDetach, after which activity is null.
        val host = activity as? com.norvovia.flutter.bridge.FlutterBridgeHost
        super.onDetach()
        // The engine survives the fragment, so only the host link is released.
        FlutterEngineManager.detachHost(pageSpec.fragmentEngineId(), host)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Back handling is active only when requested and visible.
        super.setFrameworkHandlesBack(frameworkHandlesBack && !hidden)
        if (hidden) return
        // 隐藏期间房间信息有变化时，重新显示后同步一次 session。
        if (roomUpdatedWhileHidden) {
            roomUpdatedWhileHidden = false
            synchronizeSession()
        } else {
            refreshPersonal()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent<*>) {
        // 事件码 655368 触发个人中心刷新
        if (event.code == 655368) refreshPersonal()
    }

    override fun onResume() {
        super.onResume()
        synchronizeSession()
    }

    /**
     * Stores the request and applies it only while visible.
     */
    override fun setFrameworkHandlesBack(frameworkHandlesBack: Boolean) {
        this.frameworkHandlesBack = frameworkHandlesBack
        super.setFrameworkHandlesBack(frameworkHandlesBack && !isHidden)
    }

    companion object {
        /** 创建个人中心 FlutterFragment。 */
        fun newInstance(): FlutterPersonalFragment {
            // Builds on the cached engine, kept alive after the fragment and rendered via texture.
            return CachedEngineFragmentBuilder(
                FlutterPersonalFragment::class.java,
                FlutterPageSpecs.homePersonal().fragmentEngineId()
            )
                .destroyEngineWithFragment(false)
                .renderMode(RenderMode.texture)
                .shouldAutomaticallyHandleOnBackPressed(true)
                .build()
        }
    }
}
