/*
 * Drives the home screen's bottom menu: it builds a menu list from the current live-room info (a
 * remote decorated list or a local default list), publishes it into state flows bound to a menu
 * component, and mounts the selected menu's fragment into the page container. Collectors started
 * in onCreate and the lifecycle callbacks feed updateBottomMenu, which passes through
 * publishMenus. Every change of the selected menu runs showCurrentMenu, which waits for the first
 * menu draw, removes fragments no menu owns, prepares Flutter engines and then commits a fragment
 * transaction. Menu fragments are recognised by a tag prefix. Flutter engine ids of dropped
 * fragments collect in pendingMenuEngineIds and are destroyed after a commit if no fragment still
 * uses them. Keyboard and fullscreen state decide whether the bar is hidden.
 */
package com.norvovia.ui

import android.os.SystemClock
import android.util.Log
import android.view.View
import androidx.compose.ui.graphics.Color
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.vellevik.lib_base.bean.MessageEvent
import com.vellevik.lib_base.utils.ActivityStackManager
import com.vellevik.lib_base.utils.BusRegistry
import com.vellevik.lib_base.utils.ToastUtil
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.R
import com.norvovia.bean.LocalMainBottomMenu
import com.norvovia.bean.MainBottomMenu
import com.norvovia.bean.MainLiveRoomInfo
import com.norvovia.bean.RemoteMainBottomMenu
import com.norvovia.controller.ControllerAction
import com.norvovia.controller.PopupState2
import com.norvovia.flutter.engine.FlutterEngineManager
import com.norvovia.flutter.model.FlutterPageSpec
import com.norvovia.flutter.navigation.FlutterPageSpecs
import com.norvovia.flutter.navigation.FlutterPersonalFragment
import com.norvovia.flutter.navigation.ShortVideoRoutes
import com.norvovia.flutter.platform.ShortVideoVisibilityPlugin
import com.norvovia.ui.web.BaseWebViewFragment
import com.norvovia.ui.web.DepthListener
import com.norvovia.ui.web.WeFragment
import com.norvovia.ui.web.tbs.BaseTbsWebViewFragment
import com.norvovia.ui.web.tbs.TbsWeFragment
import com.norvovia.utils.AppInitUtils
import com.norvovia.utils.ColorUtils
import com.norvovia.utils.IntentUtils
import com.norvovia.utils.LiveRoomsSwitchUtils
import io.flutter.embedding.android.FlutterFragment
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import refresh.Refreshable
import resource.ColorResolver
import vzan.live.chuan_shan_jia.fragments.HomeShortVideoFragment
import vzan.live.chuan_shan_jia.utils.PangolinOpenGrayUtils
import vzan.live.chuan_shan_jia.utils.PangolinSdkInitUtils

/**
 * HomeActivity 菜单助手
 * 负责菜单的加载、显示和刷新
 */
class HomeBottomMenuHelper(
    private val activity: HomeActivity
) : DefaultLifecycleObserver {

    companion object {
        /**
         * Every menu fragment tag starts with this prefix; mountMenu, removeObsoleteMenuFragments
         * and synchronizeFlutterMenuVisibility ignore fragments whose tag lacks it.
         */
        private const val FragmentTagStart = "Menu"

        // 默认主题色：colorAccent
        private val DEFAULT_THEME_COLOR = Color(ColorResolver.getColor(R.color.colorAccent))

        // 当前已发布菜单的路由名集合
        @Volatile
        private var availableTabNames = setOf<String>()
        /**
         * Reads the set replaced by publishMenus and restoreCurrentMenuAfterResume, and emptied by
         * clearPublishedMenus, initView and onDestroy, so it reports only routes of the latest
         * published list.
         */
        fun containsTabName(name: String): Boolean {
            return name in availableTabNames
        }
    }
    /**
     * Coroutines launched here end with the activity's lifecycle; isHostAvailable also checks that
     * this scope is still active.
     */
    private val scope = activity.lifecycleScope
    /**
     * Resolved on first use, which is menuComponent's creation inside initView during onCreate.
     */
    private val mViewBinding by lazy {
        activity.homeBindingOf()
    }

    /**
     * 菜单组件（负责 UI 显示和交互）
     */
    private val menuComponent by lazy {
        // The depth callback reaches the current menu page only when that fragment implements
        // DepthListener; other fragments get nothing.
        HomeBottomMenuComponent(activity, mViewBinding) { depth ->
            (currentFragment() as? DepthListener)?.onDepthChanged(depth)
        }
    }

    /**
     * 菜单列表 StateFlow：统一管理远程与本地菜单。
     */
    private val mMenusFlow = MutableStateFlow<List<MainBottomMenu>>(emptyList())
    /**
     * Last reported keyboard state, re-applied after a style change and after each mount so the
     * hiding rule sees the newly current fragment.
     */
    internal var keyboardVisible = false
    /**
     * Set by onVideoFullscreenChanged; while true the bar stays hidden whatever the keyboard
     * state.
     */
    private var videoFullscreen = false

    /** 首帧启动状态；错误只表示首屏没有可用数据。 */
    private val mStartupState =
        MutableStateFlow<HomeBottomMenuComponent.ContentState>(HomeBottomMenuComponent.ContentState.Loading)

    /** 首个菜单完成绘制后才挂载菜单页面。 */
    private val firstMenuDraw = CompletableDeferred<Unit>()
    /**
     * Filled by mountMenu and removeObsoleteMenuFragments, drained by releaseUnusedMenuEngines.
     */
    private val pendingMenuEngineIds = mutableSetOf<String>()

    /**
     * 主题颜色 StateFlow：统一管理主题色变化。
     */
    private val mRemoteThemeColorState = MutableStateFlow(DEFAULT_THEME_COLOR)

    /** 底部菜单基础样式类型。 */
    private val mBottomBasicTypeState = MutableStateFlow("0")

    /**
     * 当前选中菜单 StateFlow：统一管理底部菜单当前状态。
     */
    private val mCurrentMenuState = MutableStateFlow<MainBottomMenu?>(null)
    /**
     * Runs action-menu requests; clearMenuAction and onPause cancel it.
     */
    private val menuActionLoader = HomeMenuActionLoader(scope)
    /**
     * While this is not None, onMenuClick ignores clicks.
     */
    private val menuActionPopup = MutableStateFlow<PopupState2>(PopupState2.None)
    /**
     * Job of the latest showMenu; showCurrentMenu cancels the old job before starting a new one,
     * so only the newest selection mounts.
     */
    private var menuShowJob: Job? = null

    /**
     * 上次暂停的时间戳（使用 SystemClock.elapsedRealtime 避免时间调整影响）
     */
    private var mPauseTime: Long? = null

    /**
     * Tells whether an existing menu's fragment still matches the page kind the menu now needs; a
     * menu with no fragment yet counts as reusable. For example, a FlutterFragment is kept only
     * while isFlutterDestination stays true, and a TBS web fragment only while the TBS setting is
     * on and the menu is not a Flutter destination. publishMenus uses this on refresh to drop
     * menus whose page kind changed.
     */
    private fun canReusePage(menu: MainBottomMenu): Boolean {
        val fragment = menu.currentFragment() ?: return true
        return when (fragment) {
            is FlutterFragment -> isFlutterDestination(menu)
            is BaseTbsWebViewFragment<*, *> -> VzanSPUtils.isWebTbs() && !isFlutterDestination(menu)
            is BaseWebViewFragment<*, *> -> !VzanSPUtils.isWebTbs() && !isFlutterDestination(menu)
            else -> !isFlutterDestination(menu)
        }
    }

    /**
     * The checks use identity (===), so the menu object must still be the selected one and still
     * sit in the published list; after a refresh replaces menus with copies, older references
     * fail. A manager with saved state is refused because committing then would throw.
     */
    private fun canShowMenu(menu: MainBottomMenu): Boolean {
        return isHostAvailable() &&
            activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
            !activity.supportFragmentManager.isDestroyed &&
            !activity.supportFragmentManager.isStateSaved &&
            mCurrentMenuState.value === menu &&
            mMenusFlow.value.any { it === menu }
    }

    /**
     * Cancels any pending action request and closes its popup.
     */
    fun clearMenuAction() {
        menuActionLoader.cancel()
        menuActionPopup.value = PopupState2.None
    }

    /**
     * Passing an empty list removes every tagged menu fragment. Style, theme color, selection and
     * the route set then return to their defaults, leaving nothing published.
     */
    fun clearPublishedMenus() {
        clearMenuAction()
        menuShowJob?.cancel()
        removeObsoleteMenuFragments(emptyList())
        mCurrentMenuState.value = null
        mMenusFlow.value = emptyList()
        mBottomBasicTypeState.value = "0"
        mRemoteThemeColorState.value = DEFAULT_THEME_COLOR
        availableTabNames = emptySet()
    }

    /**
     * The copy gets a fresh elapsedRealtimeNanos and a new identity, so the === checks elsewhere
     * treat it as a different menu from the original.
     */
    fun copyMenu(menu: MainBottomMenu): MainBottomMenu = when (menu) {
        is LocalMainBottomMenu -> menu.copy(elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos())
        is RemoteMainBottomMenu -> menu.copy(elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos())
    }

    /**
     * Builds the prefix, then the fragment's class simple name, then the remote id or the local
     * menu type. For example, a remote menu with id 12 and a FlutterFragment gives
     * "MenuFlutterFragment12".
     */
    private fun createFragmentTag(menu: MainBottomMenu, fragment: Fragment): String = buildString {
        append(FragmentTagStart).append(fragment.javaClass.simpleName)
        when (menu) {
            is RemoteMainBottomMenu -> append(menu.id)
            is LocalMainBottomMenu -> append(menu.menuType)
        }
    }

    /**
     * A snapshot compared before and after suspension points, so work started under one account is
     * dropped after an account switch.
     */
    private fun currentAccount(): Triple<String, String, Boolean> = Triple(
        VzanSPUtils.getUserId(),
        VzanSPUtils.getUnionId(),
        VzanSPUtils.isAuditVersion,
    )

    /**
     * Starts the collectors that keep the menu list, the style and the mounted page in step with
     * outside state.
     */
    private fun initData() {
        // UNDISPATCHED starts collection at once inside onCreate; take(1) rebuilds the menus only
        // for the first gray-switch value.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            PangolinOpenGrayUtils.openGrayFlow.take(1).collect {
                updateBottomMenu()
            }
        }
        // Each live-room emission rebuilds the menus with that exact info object, which
        // updateBottomMenu compares by identity.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            LiveRoomsSwitchUtils.mLiveRoomInfoFlow.collect { info ->
                updateBottomMenu(info)
            }
        }
        // A change of either the style or the selection re-applies the style, then re-runs the
        // hiding rule, because the current fragment may have changed.
        scope.launch {
            combine(mBottomBasicTypeState, mCurrentMenuState) { basicType, menu ->
                basicType to menu
            }.collect { (basicType, menu) ->
                menuComponent.applyBasicType(basicType, menu)
                onImeVisibilityChanged(keyboardVisible)
            }
        }
        // Each selection change starts a new mount attempt through showCurrentMenu.
        scope.launch {
            mCurrentMenuState.collect {
                showCurrentMenu()
            }
        }
        // Each refresh signal rebuilds the menus from the current room info.
        scope.launch {
            VzanSPUtils.refreshFlow.collect {
                updateBottomMenu()
            }
        }
    }

    /**
     * Binds the component to this helper's flows and callbacks; it runs once from onCreate.
     */
    private fun initView() {
        // Clears routes left by an earlier helper, so none are reported before this helper
        // publishes.
        availableTabNames = emptySet()
        menuComponent.bind(
            mMenusFlow,
            mRemoteThemeColorState,
            mCurrentMenuState,
            mStartupState,
            mBottomBasicTypeState,
            menuActionPopup,
            onDraw = { state, menus ->
                activity.recordMenuDraw(state.path)
                if (menus.isNotEmpty() && !firstMenuDraw.isCompleted) {
                    // 菜单真正绘制后再放行菜单页面挂载
                    mViewBinding.bottomMenu.post {
                        // Checked again inside the posted block because the activity may have gone
                        // or the menus may have been cleared before it runs; completing
                        // firstMenuDraw releases showMenu calls waiting on it.
                        if (isHostAvailable() && mMenusFlow.value.isNotEmpty()) {
                            firstMenuDraw.complete(Unit)
                        }
                    }
                }
            },
            onMenuClick = ::onMenuClick,
            onDismissAction = ::clearMenuAction,
            onLoadTimedOut = {
                updateBottomMenu()
                // As onResume does: with no room yet, the room is asked for again.
                if (LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value == null) activity.initZbId()
            },
        )
    }

    /**
     * Decides whether a menu's page is a Flutter page. Action menus never are. Type "6" or a
     * short-video link always is. Types "1", "2" and "100" depend on the native home and mine
     * switches, and types "28", "104" and "7" only when a page spec resolves. Local menus follow
     * the same switches, and NativeHome is always Flutter.
     */
    private fun isFlutterDestination(menu: MainBottomMenu): Boolean = when (menu) {
        is RemoteMainBottomMenu -> when {
            menu.isActionMenu -> false
            menu.type == "6" ||
                ShortVideoRoutes.fromUrl(menu.link) != null -> true
            menu.type == "1" -> LiveRoomsSwitchUtils.isNativeHome()
            menu.type == "2" || menu.type == "100" ->
                LiveRoomsSwitchUtils.isNativeMine()
            // Example: a link containing "/live/m/course/detail" gives false; a null link makes
            // the safe call yield null, null != true, so the result is true.
            menu.type == "27" ->
                menu.link?.contains("/live/m/course/detail") != true
            menu.type == "28" || menu.type == "104" || menu.type == "7" ->
                menu.resolveFlutterPageSpec() != null
            else -> false
        }
        is LocalMainBottomMenu -> when (menu.menuType) {
            LocalMainBottomMenu.LocalMenuType.NativeHome -> true
            LocalMainBottomMenu.LocalMenuType.Home -> LiveRoomsSwitchUtils.isNativeHome()
            LocalMainBottomMenu.LocalMenuType.Mine -> LiveRoomsSwitchUtils.isNativeMine()
            else -> false
        }
    }

    /**
     * The host is usable only while its lifecycle scope is active and the activity is neither
     * finishing nor destroyed.
     */
    private fun isHostAvailable(): Boolean {
        return scope.isActive && !activity.isDestroyed && !activity.isFinishing
    }

    /**
     * The URL of a web menu page, or null for other fragments; showMenuAction sends it with the
     * request and later checks it is unchanged.
     */
    private fun menuPageUrl(fragment: Fragment?): String? = when (fragment) {
        is BaseWebViewFragment<*, *> -> fragment.webView?.url
        is BaseTbsWebViewFragment<*, *> -> fragment.webView?.url
        else -> null
    }

    /**
     * Builds one transaction that hides tagged fragments still owned by a menu, removes tagged
     * fragments no menu owns, adds the target if absent and shows it.
     */
    private suspend fun mountMenu(menu: MainBottomMenu, fragment: Fragment) {
        val fm = activity.supportFragmentManager
        val transaction = fm.beginTransaction()

        fm.fragments.forEach { oldFragment ->
            val tag = oldFragment.tag ?: return@forEach
            if (!tag.startsWith(FragmentTagStart)) {
                return@forEach
            }
            // A fragment counts as a live menu page only when it is added, has a view and is held
            // by a published menu; anything else tagged is removed.
            val isCurrentFragmentForMenu =
                oldFragment.isAdded && oldFragment.view != null &&
                    mMenusFlow.value.any { item -> item.currentFragment() === oldFragment }
            if (isCurrentFragmentForMenu) {
                // Flutter is told the page is hidden before the transaction hides it.
                setFlutterVisible(oldFragment, false)
                transaction.hide(oldFragment)
            } else {
                // 不再属于任何菜单的页面：记录其 Flutter 引擎，提交后释放
                ((oldFragment as? FlutterFragment)?.cachedEngineId)?.let { engineId ->
                    pendingMenuEngineIds += engineId
                }
                transaction.remove(oldFragment)
            }
        }
        // A fragment made earlier, for example by preAddMallFlutterFragmentIfNeeded, is already in
        // the manager and is only shown.
        if (!fm.fragments.contains(fragment)) {
            transaction.add(mViewBinding.pageContainer.id, fragment, createFragmentTag(menu, fragment))
        }
        transaction.show(fragment)
        // Captured so the commit callback can tell whether this mount was superseded by a newer
        // one.
        val scheduledJob = currentCoroutineContext()[Job]
        // Runs after the commit: engines released by this change are destroyed, view visibility is
        // synced with the hidden flags, and Flutter is marked visible only if the menu is still
        // current and still owns this fragment.
        transaction.runOnCommit {
            releaseUnusedMenuEngines(mMenusFlow.value)
            synchronizeFlutterMenuVisibility()
            if (scheduledJob?.isCancelled == true) return@runOnCommit
            if (canShowMenu(menu) && menu.currentFragment() === fragment) {
                setFlutterVisible(fragment, fragment.isAdded && !fragment.isHidden)
            }
        }

        // 短视频页挂载时 SDK 尚未就绪则补做初始化
        if (fragment is HomeShortVideoFragment && PangolinSdkInitUtils.sdkReadyFlow.value != true) {
            AppInitUtils.initShortPlaySDK()
        }
        // With the host resumed, commitNow attaches the Flutter fragment synchronously, so
        // onPostResume can be sent right after and only while the fragment is added and shown.
        if (fragment is FlutterFragment &&
            activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        ) {
            // 宿主已 resume：同步提交后补发 onPostResume
            transaction.commitNow()
            if (canShowMenu(menu) && fragment.isAdded && !fragment.isHidden) {
                fragment.onPostResume()
            }
        } else {
            // Otherwise the commit is queued, and the fragment follows the host's lifecycle.
            transaction.commit()
        }
    }

    /**
     * Web pages report their last refresh time; other fragments use the current time, so the
     * difference is about zero and no refresh is needed. For example, a page refreshed 11 minutes
     * ago gives 660_000 > 600_000, which is true.
     */
    private fun needRefresh(fragment: Fragment?): Boolean {
        val time = when (fragment) {
            is BaseWebViewFragment<*, *> -> fragment.lastRefreshTime
            is BaseTbsWebViewFragment<*, *> -> fragment.lastRefreshAt
            else -> System.currentTimeMillis()
        }
        // 超过 10 分钟视为需要刷新
        return System.currentTimeMillis() - time > 600_000L
    }

    /**
     * Clicks are ignored while the host is gone, the bar is hidden, an action popup is open or the
     * first menus are still loading.
     */
    fun onMenuClick(menu: MainBottomMenu) {
        if (!isHostAvailable() || menuComponent.isHidden() ||
            menuActionPopup.value != PopupState2.None ||
            mStartupState.value == HomeBottomMenuComponent.ContentState.Loading
        ) {
            return
        }

        (menu as? RemoteMainBottomMenu)?.takeIf(RemoteMainBottomMenu::isActionMenu)?.let { actionMenu ->
            showMenuAction(actionMenu)
            return
        }

        // The fragment read here is the page shown before the click, so re-tapping the current tab
        // after ten minutes refreshes it too.
        clearMenuAction()
        val fragment = currentFragment()
        // 当前页面超过刷新间隔时通知其刷新
        if (needRefresh(fragment) && fragment is Refreshable) {
            fragment.onRefresh("")
        }

        // Setting the selection starts the mount through the collector in initData.
        mCurrentMenuState.value = menu
    }

    /**
     * 商城分类 Flutter 菜单：复用已挂载的同引擎页面，否则预先添加并隐藏该菜单页面。
     */
    private fun preAddMallFlutterFragmentIfNeeded(menu: RemoteMainBottomMenu, engineId: String) {
        val fm = activity.supportFragmentManager
        // Nothing is added unless the menu is still selected and the host can commit.
        if (!canShowMenu(menu)) return
        val flutterListForEngine = fm.fragments
            .filterIsInstance<FlutterFragment>()
            .filter { it.cachedEngineId == engineId }
        // A fragment on the same engine that a published menu already owns is reused rather than
        // adding a second one.
        val alreadyAdded = flutterListForEngine.firstOrNull { frag ->
            frag.isAdded &&
                !frag.isRemoving &&
                mMenusFlow.value.any { it.currentFragment() === frag }
        }
        if (alreadyAdded != null) {
            menu.mFragment = alreadyAdded
        } else {
            val candidate = menu.getFragment() as? FlutterFragment ?: return
            // Fragments on this engine that no menu owns are removed in the same transaction, so
            // only the new candidate is attached to the engine.
            val strayFragments = flutterListForEngine.filter { frag ->
                mMenusFlow.value.none { it.currentFragment() === frag }
            }
            // commitNow adds the candidate hidden and synchronously, so mountMenu later finds it
            // in the manager and only shows it.
            val transaction = fm.beginTransaction()
            strayFragments.forEach { transaction.remove(it) }
            transaction.add(mViewBinding.pageContainer.id, candidate, createFragmentTag(menu, candidate))
                .hide(candidate)
                .commitNow()
            menu.mFragment = candidate
        }
    }

    /**
     * Non-Flutter menus pass at once. For Flutter menus, room info and account are captured before
     * waiting for engine initialization, and false is returned if either changed, the engine
     * failed or the menu is no longer showable.
     */
    private suspend fun prepareFlutterMenu(menu: MainBottomMenu): Boolean {
        if (!isFlutterDestination(menu)) return true
        val live = LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value
        val account = currentAccount()
        val zbId = zbId()
        val ready = FlutterEngineManager.awaitInitialization()
        if (!ready || !currentCoroutineContext().isActive ||
            !canShowMenu(menu) || live !== LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value ||
            account != currentAccount()
        ) return false
        if (menu is RemoteMainBottomMenu) {
            if (menu.type == "6" ||
                ShortVideoRoutes.fromUrl(menu.link) != null
            ) {
                // Short-video tabs get an engine built from the link, zbId and top category nav.
                FlutterEngineManager.getOrCreateFragmentEngineId(
                    pageSpec = ShortVideoRoutes.tab(menu.link, zbId, menu.topCategoryNav),
                    host = activity,
                )
                return true
            }
            val spec = menu.resolveFlutterPageSpec()
            if (spec != null) {
                // Other spec-backed menus get an engine keyed by their flutterMenuKey.
                FlutterEngineManager.getOrCreateFragmentEngineId(
                    pageSpec = spec,
                    host = activity,
                    menuKey = menu.flutterMenuKey,
                )
                return true
            }
        }
        // A personal-center Flutter fragment uses the home personal page spec.
        if (menu.currentFragment() is FlutterPersonalFragment) {
            FlutterEngineManager.getOrCreateFragmentEngineId(FlutterPageSpecs.homePersonal(), activity)
            return true
        }
        // Home-type menus only preload the home engine for the current zbId.
        val isNativeHomeType = when (menu) {
            is RemoteMainBottomMenu ->
                menu.type == "1"
            is LocalMainBottomMenu ->
                menu.menuType == LocalMainBottomMenu.LocalMenuType.Home ||
                    menu.menuType == LocalMainBottomMenu.LocalMenuType.NativeHome
        }
        if (isNativeHomeType) {
            FlutterEngineManager.preloadHome(zbId)
        } else if (menu is RemoteMainBottomMenu &&
            menu.type == "27") {
            // Type "27" preloads the sort-list engine and may pre-add a hidden fragment on it.
            val engineId = FlutterEngineManager.preloadSortListHome(zbId)
            preAddMallFlutterFragmentIfNeeded(menu, engineId)
        }
        return true
    }

    /**
     * Merges the incoming menus into the published list and keeps the selection by key, so the
     * selected tab survives a rebuild.
     */
    private fun publishMenus(
        incoming: List<MainBottomMenu>,
        live: MainLiveRoomInfo?,
        labelMode: String = "0",
        announceRefresh: Boolean = false,
    ) {
        // Info that is no longer the current room value is ignored.
        if (live !== LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value) return
        // The key is taken before the list changes; findMenu uses it to pick the matching menu in
        // the merged list.
        val selectedKey = HomeMenuStartupPolicy.menuKey(mCurrentMenuState.value)
        val existing = mMenusFlow.value
        // On a refresh, only menus whose page kind is unchanged are kept, and incoming menus are
        // copied so they get new identities.
        val kept = if (announceRefresh) {
            existing.filter(::canReusePage)
        } else {
            existing
        }
        val moved = if (announceRefresh) {
            incoming.map(::copyMenu)
        } else {
            incoming
        }
        val merged = HomeMenuStartupPolicy.mergeMenus(kept, moved)
        // An open action popup belongs to the old list, so it is closed on a refresh or on any
        // change to the list.
        if (announceRefresh || mMenusFlow.value != merged) {
            clearMenuAction()
        }
        if (announceRefresh) {
            menuShowJob?.cancel()
        }
        // This must run while mMenusFlow still holds the old list, because
        // removeObsoleteMenuFragments reads it to find pages that are leaving.
        removeObsoleteMenuFragments(merged)
        availableTabNames = merged.mapNotNull { HomeMenuStartupPolicy.menuRoute(it) }.toSet()
        mBottomBasicTypeState.value = labelMode
        mMenusFlow.value = merged
        mCurrentMenuState.value = HomeMenuStartupPolicy.findMenu(
            selectedKey,
            merged,
        )
        // Publishing marks startup Ready, which lets onMenuClick accept clicks.
        mStartupState.value = HomeBottomMenuComponent.ContentState.Ready
    }

    /**
     * A pending engine is destroyed only when no FlutterFragment in the manager or in the given
     * menus still uses it; every pending id leaves the set either way. Example: with pending {a,
     * b} and a still in use, only b is destroyed and the set ends empty.
     */
    private fun releaseUnusedMenuEngines(incoming: List<MainBottomMenu>) {
        val activeFragments = activity.supportFragmentManager.fragments +
            incoming.mapNotNull { it.currentFragment() }
        val activeEngineIds = activeFragments
            .filterIsInstance<FlutterFragment>()
            .mapNotNull { it.cachedEngineId }
            .toSet()
        pendingMenuEngineIds.toList().forEach { engineId ->
            if (engineId !in activeEngineIds) {
                FlutterEngineManager.destroyMenuFragmentEngine(engineId)
            }
            pendingMenuEngineIds.remove(engineId)
        }
    }

    /**
     * Returns true only when the removal was committed (or there was nothing to remove) and
     * engines were released; showMenu stops on false.
     */
    private fun removeObsoleteMenuFragments(incoming: List<MainBottomMenu>): Boolean {
        if (activity.isDestroyed) return false
        val fm = activity.supportFragmentManager
        if (fm.isDestroyed) return false
        val oldFragments = fm.fragments
            .filter { oldFragment ->
                oldFragment.tag?.startsWith(FragmentTagStart) == true &&
                    incoming.none { it.currentFragment() === oldFragment }
            }
        // Pages of currently published menus that the new list drops; their engines are marked
        // pending even if their tag lacks the prefix.
        val detachedVisibleFragments = mMenusFlow.value
            .mapNotNull(MainBottomMenu::currentFragment)
            .filter { fragment -> incoming.none { it.currentFragment() === fragment } }
        val removableFragments = oldFragments + detachedVisibleFragments
        // Only ids that FlutterPageSpec recognises as menu-fragment engines are queued for
        // release.
        val obsoleteEngineIds = removableFragments
            .filterIsInstance<FlutterFragment>()
            .mapNotNull { it.cachedEngineId }
            .filter { FlutterPageSpec.isMenuFragmentEngineId(it) }
        pendingMenuEngineIds += obsoleteEngineIds
        // Pages are hidden and marked invisible before removal, so they vanish even if the commit
        // cannot happen now.
        oldFragments.forEach { oldFragment ->
            setFlutterVisible(oldFragment, false)
            oldFragment.view?.visibility = View.GONE
        }
        // After the state is saved no commit is allowed, so only the pages' view coroutines are
        // cancelled and removal waits for a later pass.
        if (fm.isStateSaved) {
            oldFragments.forEach { fragment ->
                fragment.viewLifecycleOwnerLiveData.value?.lifecycleScope?.cancel()
            }
            return false
        }
        try {
            if (oldFragments.isNotEmpty()) {
                val transaction = fm.beginTransaction()
                oldFragments.forEach(transaction::remove)
                transaction.commitNow()
            }
            releaseUnusedMenuEngines(incoming)
            return true
        } catch (error: Exception) {
            oldFragments.forEach { fragment ->
                fragment.viewLifecycleOwnerLiveData.value?.lifecycleScope?.cancel()
            }
            Log.w("HomeStartup", "menu_cleanup_deferred", error)
            return false
        }
    }

    /**
     * Uses the pause time once; before the first menu draw nothing is restored.
     */
    private fun restoreCurrentMenuAfterResume() {
        val pauseTime = mPauseTime ?: return
        mPauseTime = null
        if (!firstMenuDraw.isCompleted) {
            return
        }
        val current = mCurrentMenuState.value ?: return
        val currentFragment = current.currentFragment() ?: return
        // Time spent in the background, measured on the elapsed-realtime clock.
        val elapsedMillis = SystemClock.elapsedRealtime() - pauseTime
        val result = HomeMenuResumePolicy.createRecovery(
            menus = mMenusFlow.value,
            current = current,
            backgroundDurationMs = elapsedMillis,
            isResumed = currentFragment.isAdded,
            isHomeVisible = currentFragment.view != null,
            ::copyMenu,
        )
        // No recovery from the policy keeps the current page; it is still refreshed when it is
        // shown, refreshable and the pause lasted more than ten minutes.
        if (result == null) {
            if (currentFragment.isAdded &&
                currentFragment.view != null &&
                currentFragment is Refreshable &&
                elapsedMillis > 600_000L
            ) {
                // 暂停超过刷新间隔时通知当前页面刷新
                currentFragment.onRefresh("")
            }
            return
        }
        // Applied in the same order as publishMenus: fragments are cleaned against the new list
        // before it is published.
        removeObsoleteMenuFragments(result.menus)
        availableTabNames = result.menus
            .mapNotNull { HomeMenuStartupPolicy.menuRoute(it) }
            .toSet()
        mMenusFlow.value = result.menus
        mCurrentMenuState.value = result.selected
    }

    /**
     * 通知 Flutter 短视频页面当前是否可见。
     */
    private fun setFlutterVisible(fragment: Fragment, menuVisible: Boolean) {
        // Engine or plugin lookup errors are logged, not thrown, so transaction callbacks and
        // cleanup continue.
        try {
            (fragment as? FlutterFragment)?.flutterEngine
                ?.plugins?.get(ShortVideoVisibilityPlugin::class.java)
                ?.let { (it as? ShortVideoVisibilityPlugin)?.setVisible(menuVisible) }
        } catch (e: Exception) {
            Log.w("HomeStartup", "menu_visibility_unavailable", e)
        }
    }

    /**
     * Cancels any earlier mount before starting one for the current selection; with no selection
     * nothing starts.
     */
    fun showCurrentMenu() {
        menuShowJob?.cancel()
        val menu = mCurrentMenuState.value ?: return
        menuShowJob = scope.launch {
            showMenu(menu)
        }
    }

    /**
     * The selection and the job are checked again after each suspension, because the user may
     * switch tabs or the list may be rebuilt while waiting.
     */
    private suspend fun showMenu(menu: MainBottomMenu) {
        try {
            if (!canShowMenu(menu) || !currentCoroutineContext().isActive) return
            // Pages mount only after the first menu draw has completed in initView's onDraw.
            firstMenuDraw.await()
            if (!canShowMenu(menu) || !currentCoroutineContext().isActive) return
            if (!removeObsoleteMenuFragments(mMenusFlow.value)) return
            if (!prepareFlutterMenu(menu)) return
            // 挂起期间菜单可能已被切换或重建
            if (!canShowMenu(menu) || !currentCoroutineContext().isActive) return

            // A page that is already added and visible is only marked visible to Flutter.
            val currentMenuFragment = menu.currentFragment()
            if (currentMenuFragment != null &&
                currentMenuFragment.isAdded &&
                !currentMenuFragment.isHidden &&
                currentMenuFragment.isVisible
            ) {
                setFlutterVisible(currentMenuFragment, true)
                return
            }
            val fragment = menu.getFragment() ?: return
            // Cleanup is repeated just before mounting, so the transaction starts from a manager
            // holding only fragments of published menus.
            if (!removeObsoleteMenuFragments(mMenusFlow.value)) return
            // 显示当前菜单
            mountMenu(menu, fragment)
            onImeVisibilityChanged(keyboardVisible)
        } catch (_: CancellationException) {
            return
        } catch (e: Exception) {
            Log.w("HomeStartup", "menu_page_unavailable", e)
        }
    }

    /**
     * Collects the room, account, selection, page and URL now; the isCurrent check compares each
     * of them to live values, so it is true only while all are unchanged and the bar is visible.
     */
    private fun showMenuAction(menu: RemoteMainBottomMenu) {
        // Without room info no action request is made.
        val live = LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value ?: return
        val account = currentAccount()
        val currentMenu = mCurrentMenuState.value
        val currentFragment = currentMenu?.currentFragment()
        val pageUrl = menuPageUrl(currentFragment)
        val uid = live.mShopSwitch?.id ?: ""
        val topHost = live.mDomainHost ?: ""
        // The action key depends on the clicked menu, the current menu and the page URL.
        val pageUrlKey = HomeMenuActionPolicy.resolveAction(menu, currentMenu, pageUrl)
        menuActionLoader.load(
            isCurrent = {
                isHostAvailable() &&
                    activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                    live === LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value &&
                    account == currentAccount() &&
                    mCurrentMenuState.value === currentMenu &&
                    currentMenu?.currentFragment() === currentFragment &&
                    menuPageUrl(currentFragment) == pageUrl &&
                    mMenusFlow.value.isNotEmpty() &&
                    mMenusFlow.value.any { it === menu } &&
                    !menuComponent.isHidden()
            },
            request = {
                HomeMenuActionRequester.loadAction(
                    menu = menu,
                    uid = uid,
                    topHost = topHost,
                    pageUrlKey = pageUrlKey,
                )
            },
            onResult = { result ->
                when (result) {
                    is ControllerAction.Navigate -> {
                        // A navigate result opens the URL in a new activity.
                        IntentUtils.startH5TopicLiveActivity(activity, result.url)
                    }

                    is ControllerAction.ShowPopup -> {
                        // A popup result shows through the component, and onMenuClick then blocks
                        // clicks until the popup is dismissed.
                        menuActionPopup.value = result.state
                    }

                    null -> Unit
                }
            },
            onFailure = { loadError ->
                Log.w("HomeMenuAction", "menu_action_failed type=${menu.type}", loadError)
                ToastUtil.m("暂时无法打开，请稍后重试")
            },
        )
    }

    /**
     * The views of tagged Flutter fragments are made to match their hidden flag (hidden gives
     * GONE, shown gives VISIBLE), and are written only when they differ.
     */
    private fun synchronizeFlutterMenuVisibility() {
        activity.supportFragmentManager.fragments
            .filterIsInstance<FlutterFragment>()
            .forEach { fragment ->
                val tag = fragment.tag ?: return@forEach
                if (!tag.startsWith(FragmentTagStart)) return@forEach
                val view = fragment.view ?: return@forEach
                val expectedVisibility = if (fragment.isHidden) View.GONE else View.VISIBLE
                if (view.visibility != expectedVisibility) {
                    view.visibility = expectedVisibility
                }
            }
    }

    /**
     * 根据直播间信息更新底部菜单
     */
    fun updateBottomMenu(
        live: MainLiveRoomInfo? = LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value,
        announceRefresh: Boolean = false,
    ) {
        // The default argument reads the room value at call time; a caller's stale info fails this
        // identity check and is dropped.
        if (live !== LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value) return
        // With no login or no shop id, the menus are cleared and startup goes back to Loading,
        // except that an Error state is kept.
        if (!VzanSPUtils.isLoggedIn() || live?.mShopSwitch?.id.isNullOrBlank()) {
            clearPublishedMenus()
            if (mStartupState.value != HomeBottomMenuComponent.ContentState.Error) {
                mStartupState.value = HomeBottomMenuComponent.ContentState.Loading
            }
            return
        }
        // Remote decoration menus are used only when decoration is on and this is not the audit
        // version.
        val decorationOpen = LiveRoomsSwitchUtils.isOpenDecoration() && !VzanSPUtils.isAuditVersion
        val productionSnapshot = if (decorationOpen) {
            HomeMenuStartupPolicy.prepareRemoteMenu(
                bean = live?.mDecorationNavInfo,
                host = live?.mDomainHost.orEmpty(),
            )
        } else {
            null
        }
        // An invalid remote snapshot keeps any menus already published; Error shows only when
        // nothing has been published yet.
        if (decorationOpen && productionSnapshot == null) {
            if (mMenusFlow.value.isEmpty()) {
                mStartupState.value = HomeBottomMenuComponent.ContentState.Error
            }
            Log.w("HomeStartup", "menu_snapshot_invalid")
            return
        }
        mRemoteThemeColorState.value =
            if (decorationOpen) {
                ColorUtils.parseColor(live?.mDecorationThemeColor, DEFAULT_THEME_COLOR)
            } else {
                DEFAULT_THEME_COLOR
            }
        // Without decoration the local default list and style "0" are used.
        val menus = productionSnapshot?.menus
            ?: LocalMainBottomMenu.Companion.createMenuList()
        val labelMode = productionSnapshot?.bottomBasicType ?: "0"
        publishMenus(menus, live, labelMode, announceRefresh)
    }

    /**
     * Shows the error state only when no room arrived and no menus were published.
     */
    fun onInitialRoomLoadFailed() {
        if (LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value == null && mMenusFlow.value.isEmpty()) {
            mStartupState.value = HomeBottomMenuComponent.ContentState.Error
        }
    }

    /**
     * 获取当前菜单对应的 Fragment
     */
    fun currentFragment(): Fragment? = mCurrentMenuState.value?.currentFragment()

    /**
     * Returns the offset the menu component reports as visible.
     */
    fun nativeBottomMenuOverlapPx(): Int = menuComponent.getVisibleOffset()

    /**
     * Callers get a read-only view of the selection.
     */
    fun currentMenuState(): StateFlow<MainBottomMenu?> = mCurrentMenuState.asStateFlow()

    private fun zbId(): String = LiveRoomsSwitchUtils.getZBId()

    /**
     * The bus is registered before the collectors start, so route events can select menus as soon
     * as they are published.
     */
    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        BusRegistry.register(this)
        initView()

        // 加载菜单数据
        initData()

    }

    /**
     * Cancelling firstMenuDraw makes any showMenu waiting on it end with cancellation; the
     * observer then removes itself from the lifecycle.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        clearMenuAction()
        menuShowJob?.cancel()
        BusRegistry.unregister(this)
        availableTabNames = setOf()
        firstMenuDraw.cancel()
        mMenusFlow.value = emptyList()
        owner.lifecycle.removeObserver(this)
        super.onDestroy(owner)
    }

    /**
     * Returns to Loading only when there is neither a room nor menus, then rebuilds from the
     * current room.
     */
    fun onNewIntent() {
        if (LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value == null && mMenusFlow.value.isEmpty()) {
            mStartupState.value = HomeBottomMenuComponent.ContentState.Loading
        }
        updateBottomMenu()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent<*>) {
        // The event data must be a route string that matches a published menu; anything else is
        // ignored.
        when (event.code) {
            655377 -> {
                val menuRoute = event.data as? String ?: return
                val targetMenu = mMenusFlow.value.firstOrNull {
                    HomeMenuStartupPolicy.menuRoute(it) == menuRoute
                } ?: return
                // When the personal page resumes a pending URL or redirects itself, the pause time
                // is cleared, so the resume restore does not override that navigation.
                if (menuRoute == "PersonalCenter") {
                    val currentFragment = targetMenu.currentFragment()
                    when (currentFragment) {
                        is WeFragment -> if (currentFragment.tryResumePendingUrl()) {
                            mPauseTime = null
                        }
                        is TbsWeFragment -> if (currentFragment.redirectToLiveRoomIfPossible()) {
                            mPauseTime = null
                        }
                    }
                }
                ActivityStackManager.remove(HomeActivity::class.java)
                // Setting the selection mounts the target menu through the selection collector.
                mCurrentMenuState.value = targetMenu
            }
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    /**
     * 宿主 onPostResume 后刷新菜单并恢复当前菜单页面。
     */
    fun onHostPostResume() {
        // Menus are rebuilt first, then the page is restored, so the restore works on the fresh
        // list.
        if (!isHostAvailable()) return
        updateBottomMenu()
        restoreCurrentMenuAfterResume()
        (currentFragment() as? FlutterFragment)
            ?.takeIf { it.isAdded && !it.isHidden }
            ?.let {
                try {
                    it.onPostResume()
                } catch (error: Exception) {
                    Log.w("HomeStartup", "menu_resume_unavailable", error)
                }
            }
        synchronizeFlutterMenuVisibility()
        // Posting to the root view runs the mount on a later main-thread pass, after the current
        // resume work finishes.
        mViewBinding.root.post { showCurrentMenu() }
    }

    /**
     * Pending actions and mounts stop while paused; the recorded time drives
     * restoreCurrentMenuAfterResume.
     */
    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        menuActionLoader.cancel()
        menuShowJob?.cancel()
        // 记录暂停时间（使用 SystemClock.elapsedRealtime 避免时间调整影响）
        mPauseTime = SystemClock.elapsedRealtime()
    }

    override fun onStop(owner: LifecycleOwner) {
        // Closes any open action popup when the host stops.
        clearMenuAction()
        super.onStop(owner)
    }

    /**
     * Stores the flag and re-runs the hiding rule with the last keyboard state.
     */
    fun onVideoFullscreenChanged(videoFullscreen: Boolean) {
        this.videoFullscreen = videoFullscreen
        onImeVisibilityChanged(keyboardVisible)
    }

    fun onImeVisibilityChanged(keyboardVisible: Boolean) {
        this.keyboardVisible = keyboardVisible
        // The bar hides in fullscreen, or when the keyboard is up over a Flutter page; an open
        // action popup is closed only on the change from shown to hidden.
        val shouldHide = videoFullscreen || (keyboardVisible && currentFragment() is FlutterFragment)
        if (shouldHide && !menuComponent.isHidden()) {
            clearMenuAction()
        }
        menuComponent.setHidden(shouldHide)
    }
}
