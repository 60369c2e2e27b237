/*
 * Drives the native mine page as an MVI view model: handleIntent routes each MineIntent, and a
 * refresh fetches the menu config and user, then the user's counters and the config-driven
 * supplements concurrently, feeds them into MinePageBuilder and reduces the result into
 * MineUiState in one step. Opening an entry only emits a NavigationEvent; the screen does the
 * navigation. The companion's loaders run their requests in parallel and turn a thrown or
 * unsuccessful MineManager call into zero or null.
 */
package com.norvovia.viewmodel

import com.google.gson.JsonElement
import com.vellevik.lib_base.base.mvi.BaseMviViewModel
import com.vellevik.lib_base.utils.SPUtils
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.api.MineManager
import com.norvovia.bean.FollowInfoBean
import com.norvovia.bean.MineDestination
import com.norvovia.bean.MineMessageCenterUiModel
import com.norvovia.utils.LiveRoomsSwitchUtils
import com.norvovia.utils.NativePageVisitManager
import com.norvovia.utils.NativeVisitPage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * The native "mine" page: loads the room's menu config and the user, then the user's extras and
 * the supplemental data the config asks for, builds the overview and the menu sections with
 * MinePageBuilder, and turns a tapped entry into a navigation event.
 */
class NativeMineViewModel : BaseMviViewModel<MineUiState, MineIntent, NavigationEvent>() {

    /**
     * What the user's counters add to the overview: the custom-message count and the like and
     * followed-live counts.
     */
    data class UserInfoExtras(
        val customMsgNum: Int = 0,
        val likeNum: Int = 0,
        val collectNum: Int = 0,
    )

    /**
     * The data the menu config asks for beside the user: coupons, points, member level and the
     * followed agent and store.
     */
    data class SupplementalData(
        val couponJson: JsonElement? = null,
        val integralJson: JsonElement? = null,
        val memberInfoJson: JsonElement? = null,
        val memberLevelsJson: JsonElement? = null,
        val followInfo: FollowInfoBean? = null,
    )

    /**
     * Whatever isLoading this state starts with decides whether the first load is shown as a
     * refresh or as a first load.
     */
    override fun initialState(): MineUiState = MineUiState()

    /**
     * Refresh and Open keep the intent handler suspended until they finish; a visibility change
     * goes to NativePageVisitManager under the MINE page.
     */
    override suspend fun handleIntent(intent: MineIntent) {
        when (intent) {
            MineIntent.Refresh -> loadPage()
            is MineIntent.VisibleChanged -> NativePageVisitManager.setPageVisible(NativeVisitPage.MINE, intent.visible)
            is MineIntent.Open -> open(intent.destination)
        }
    }

    private suspend fun loadPage() {
        // The room id is read once, so every request and the built page use the same room even if
        // the current room switches mid-load.
        val liveId = LiveRoomsSwitchUtils.getZBId()
        // A load while content is already shown (isLoading false) counts as a pull-to-refresh; any
        // previous error is cleared before fetching.
        reduce { copy(isRefreshing = !isLoading, errorMessage = null) }
        try {
            // coroutineScope ties the async children below to this load: a child that throws
            // cancels its sibling and surfaces in the catch below.
            coroutineScope {
                val (configResp, userResp) = loadPageCore(liveId)
                // A failed or missing config response gives null JSON, which parseMenuConfig and
                // buildPageSections receive as is.
                val menuConfigJson = configResp?.takeIf { it.isSuccess }?.dataBean?.toString()
                val config = MinePageBuilder.parseMenuConfig(menuConfigJson)
                val userInfoJson = userResp?.takeIf { it.isSuccess }?.dataBean
                // Locally saved profile values; their id is passed to resolveUserId, and the whole
                // set to buildOverview.
                val fallbackUser = MinePageBuilder.FallbackUser(
                    id = VzanSPUtils.getUserId(),
                    nickname = VzanSPUtils.getNickname(),
                    avatarUrl = SPUtils.getString("vz_headimgurl", ""),
                )
                val userId = MinePageBuilder.resolveUserId(userInfoJson, fallbackUser.id)
                // Extras need the resolved user id and supplements the parsed config, so both
                // start only after the core responses; they then run concurrently while the room
                // info below is read.
                val extras = async { loadPageExtra(this@NativeMineViewModel, liveId, userId) }
                val supplement = async { loadPageSupplement(this@NativeMineViewModel, liveId, config) }
                // Room info comes from the flow's current value, not a request, so it can be null
                // before the room has loaded; name and theme colour then become empty.
                val roomInfo = LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value
                val domainUrl = LiveRoomsSwitchUtils.getDomainUrl()
                // Each await on a finished Deferred returns the same stored result, so the
                // repeated awaits below do not repeat any request.
                val overview = MinePageBuilder.buildOverview(
                    liveId = liveId,
                    liveName = roomInfo?.mShopSwitch?.name.orEmpty(),
                    themeColor = roomInfo?.mDecorationThemeColor.orEmpty(),
                    domainUrl = domainUrl,
                    config = config,
                    userInfoJson = userInfoJson,
                    customMsgNum = extras.await().customMsgNum,
                    integralJson = supplement.await().integralJson,
                    couponJson = supplement.await().couponJson,
                    pointsNameJson = null,
                    memberInfoJson = supplement.await().memberInfoJson,
                    memberLevelsJson = supplement.await().memberLevelsJson,
                    followInfo = supplement.await().followInfo,
                    messageCenter = MineMessageCenterUiModel(),
                    hasUnreadNotice = extras.await().customMsgNum > 0,
                    likeNum = extras.await().likeNum,
                    collectNum = extras.await().collectNum,
                    baseUnreadCount = 0,
                    isFollowPage = false,
                    fallbackUser = fallbackUser,
                )
                // Sections are built from the raw config JSON string, not from the parsed config.
                val sections = MinePageBuilder.buildPageSections(
                    sections = menuConfigJson,
                    liveId = liveId,
                    domainUrl = domainUrl,
                    isPlatformMode = false,
                    isStoreHolder = false,
                )
                // Empty when no follow info arrived.
                val followId = supplement.await().followInfo?.followId.orEmpty()
                // A single reduce sets the content and clears both loading flags, so observers see
                // them change in the same state.
                reduce {
                    copy(
                        isLoading = false,
                        isRefreshing = false,
                        overview = overview,
                        menuSections = sections,
                        followId = followId,
                        starJoyDestination = MineUrlBuilder.starjoyDestination(),
                    )
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the load ends the coroutine instead of being shown as an
            // error, which the general Exception branch would otherwise do.
            throw e
        } catch (e: Exception) {
            // A failure keeps the previous overview and sections, only ending the loading flags
            // and storing the message; the toast falls back to a fixed text when the exception has
            // no message.
            reduce { copy(isLoading = false, isRefreshing = false, errorMessage = e.message) }
            emitEvent(NavigationEvent.ShowToast(e.message ?: "加载失败，请稍后重试"))
        }
    }

    /**
     * Short-drama entries ("drama:") open their native page, the scan-verify entry (no url) the
     * scanner, the order list the Flutter order page, and any other url its H5 page.
     */
    private suspend fun open(destination: MineDestination) {
        val url = destination.url
        // The checks run in order and the first match wins, so a drama: url opens the drama page
        // even when its route is scan verify; for example drama:123 yields
        // OpenDramaCenterPage("123"). An entry matching none, such as a blank url, emits nothing.
        when {
            url.startsWith("drama:") -> emitEvent(NavigationEvent.OpenDramaCenterPage(url.removePrefix("drama:")))
            destination.route == "menu_${MineMenuRegistry.scanVerifyId}" -> emitEvent(NavigationEvent.OpenScan)
            url.contains("/live/m/order/myorder") -> emitEvent(NavigationEvent.OpenFlutter(url))
            url.isNotBlank() -> emitEvent(NavigationEvent.OpenH5(url))
        }
    }

    companion object {

        /**
         * The likes and followed-live counts are fetched in parallel, and a thrown or unsuccessful
         * request yields 0; customMsgNum is not set here, so it stays 0.
         */
        suspend fun resumeLoadUserInfoExtras(viewModel: NativeMineViewModel, liveId: String, userId: String): UserInfoExtras =
            coroutineScope {
                val likes = async { runCatching { MineManager.getAppraiseNum(liveId) }.getOrNull() }
                val follows = async { runCatching { MineManager.getUserLiveFocus(liveId) }.getOrNull() }
                UserInfoExtras(
                    likeNum = likes.await()?.takeIf { it.isSuccess }?.dataBean ?: 0,
                    collectNum = follows.await()?.takeIf { it.isSuccess }?.dataBean ?: 0,
                )
            }

        /**
         * Five requests run at once; a thrown or unsuccessful MineManager call becomes null JSON,
         * while the coupon and follow loaders' results pass through unchanged, and an exception
         * escaping them cancels the others and propagates.
         */
        suspend fun resumeLoadSupplementalData(
            viewModel: NativeMineViewModel,
            liveId: String,
            menuState: MinePageBuilder.MenuConfig,
        ): SupplementalData = coroutineScope {
            val coupon = async { loadCoupon(liveId, menuState) }
            val integral = async { runCatching { MineManager.getIntegral(liveId) }.getOrNull() }
            val memberInfo = async { runCatching { MineManager.getMemberLevelInfo(liveId) }.getOrNull() }
            val memberLevels = async { runCatching { MineManager.getMemberLevels(liveId) }.getOrNull() }
            val followInfo = async { loadFollowInfo(liveId) }
            SupplementalData(
                couponJson = coupon.await(),
                integralJson = integral.await()?.takeIf { it.isSuccess }?.dataBean,
                memberInfoJson = memberInfo.await()?.takeIf { it.isSuccess }?.dataBean,
                memberLevelsJson = memberLevels.await()?.takeIf { it.isSuccess }?.dataBean,
                followInfo = followInfo.await(),
            )
        }
    }
}
