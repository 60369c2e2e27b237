/*
 * Keeps the list of live rooms for the shop player's room switcher and publishes it through a
 * shared flow that replays the latest list. A load fetches recently watched rooms and appends them
 * after the locally known rooms. Each emit is checked against a key of user id, union id and audit
 * flag, so a result for a user who has since changed is dropped. A key change clears the list, and
 * collectors in init recheck the key on refresh and audit-flag events. The refresh method
 * subscribes before it starts a load, so it waits for a new result rather than the replayed one.
 */
package com.norvovia.viewmodel

import androidx.lifecycle.viewModelScope
import com.vellevik.lib_base.base.BaseViewModel
import com.vellevik.lib_base.bean.LiveItemBean
import com.vellevik.lib_base.utils.ToastUtil
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.api.AppManager
import com.norvovia.utils.LiveRoomsSwitchUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first

/**
 * 商城播放器直播间切换器使用的数据 ViewModel。
 */
class ShopLiveSwitchViewModel : BaseViewModel() {

    private var syncStarted = false
    /**
     * These two flags merge overlapping load requests: a request made while a load runs only sets
     * reloadPending, and the running load starts one more load when it finishes.
     */
    private var recentLoading = false
    private var reloadPending = false
    /**
     * Replay 1 with DROP_OLDEST means tryEmit never suspends or fails, and new collectors get the
     * latest list at once.
     */
    private val recentRoomsLazy = lazy {
        MutableSharedFlow<List<LiveItemBean>>(
            replay = 1,
            onBufferOverflow = BufferOverflow.DROP_OLDEST
        )
    }

    val recentRoomsFlow: MutableSharedFlow<List<LiveItemBean>>
        get() = recentRoomsLazy.value

    // 当前用户标识：userId、unionId 与审核版本开关
    private var currentKey: Triple<String?, String?, Boolean> = buildUserKey()
    /**
     * Holds the key that the current list was really loaded for; it is null after a key change, so
     * waiters can tell the cleared empty list from a real result.
     */
    private var loadedFor: Triple<String?, String?, Boolean>? = null

    private fun buildUserKey(): Triple<String?, String?, Boolean> {
        return Triple(
            VzanSPUtils.getUserId(),
            VzanSPUtils.getUnionId(),
            VzanSPUtils.isAuditVersion)
    }

    fun loadRecentWatchedLiveRooms() {
        val userKey = updateCurrentKey()
        if (!VzanSPUtils.isLoggedIn()) {
            loadedFor = userKey
            recentRoomsFlow.tryEmit(emptyList())
            return
        }
        if (recentLoading) {
            reloadPending = true
            return
        }
        val cookie = VzanSPUtils.getEncryId()
        recentLoading = true
        showLoading()
        viewModelScope.launch {
            try {
                val params = HashMap<String, String>()
                params["cookieVal"] = cookie
                val resp = AppManager.getRecentWatchedLiveRooms(params)
                // A user change during the request makes the response stale, so it is dropped
                // without emitting.
                if (updateCurrentKey() != userKey) return@launch
                if (resp.isSuccess) {
                    val recentLiveRooms = resp.dataObj ?: emptyList()
                    val rooms = LiveRoomsSwitchUtils.getLiveItem()
                    val mergedRooms = if (recentLiveRooms.isEmpty()) {
                        rooms
                    } else {
                        // Local rooms come first and recent rooms with an id already there are
                        // skipped, e.g. local [A,B] with recent [B,C] gives [A,B,C].
                        val seenIds = rooms.mapNotNull { it.id }.toSet()
                        rooms + recentLiveRooms.filterNot { it.id in seenIds }
                    }
                    if (buildUserKey() == userKey) {
                        loadedFor = userKey
                        recentRoomsFlow.tryEmit(mergedRooms)
                    }
                } else {
                    val rooms = LiveRoomsSwitchUtils.getLiveItem()
                    if (buildUserKey() == userKey) {
                        loadedFor = userKey
                        recentRoomsFlow.tryEmit(rooms)
                        ToastUtil.showMessage(resp.msg)
                    }
                }
            } catch (cancel: CancellationException) {
                // 协程取消时不提示错误
            } catch (e: Exception) {
                // The list falls back to the local rooms only while the coroutine is still active
                // and the user is unchanged.
                if (isActive && buildUserKey() == userKey) {
                    loadedFor = userKey
                    recentRoomsFlow.tryEmit(LiveRoomsSwitchUtils.getLiveItem())
                    ToastUtil.showError("直播间列表加载失败，请稍后重试")
                }
            } finally {
                // Checking the key again here clears the list on a user change and sets
                // reloadPending before the check below.
                updateCurrentKey()
                hideLoading()
                recentLoading = false
                if (isActive && reloadPending) {
                    reloadPending = false
                    loadRecentWatchedLiveRooms()
                }
            }
        }
    }

    /**
     * 触发最近观看直播间刷新，并等待本次刷新结果返回。
     */
    suspend fun refreshAndGetRecentWatchedLiveRooms(): List<LiveItemBean> = coroutineScope {
        val userKey = updateCurrentKey()
        // UNDISPATCHED subscribes before loadRecentWatchedLiveRooms can emit, and drop skips the
        // replayed value. The filter only accepts a list when the user has changed or the list was
        // loaded for this user, which skips the empty list sent on a key reset.
        val recent = async(start = CoroutineStart.UNDISPATCHED) {
            withTimeoutOrNull(15_000) {
                recentRoomsFlow
                    .drop(recentRoomsFlow.replayCache.size)
                    .first {
                        buildUserKey() != userKey || loadedFor == userKey
                    }
            }
        }
        loadRecentWatchedLiveRooms()
        // After the 15-second timeout, the replayed list is used only if it was loaded for this
        // user.
        val rooms = recent.await() ?: recentRoomsFlow.replayCache.lastOrNull().takeIf { loadedFor == userKey }
        if (updateCurrentKey() != userKey) return@coroutineScope emptyList()
        // With no result yet, the local rooms are returned; a changed user gets an empty list.
        if (buildUserKey() == userKey) rooms ?: LiveRoomsSwitchUtils.getLiveItem() else emptyList()
    }

    private fun checkUserChanged() {
        if (currentKey != buildUserKey()) {
            updateCurrentKey()
            loadRecentWatchedLiveRooms()
        }
    }

    private fun updateCurrentKey(): Triple<String?, String?, Boolean> {
        val userKey = buildUserKey()
        if (currentKey != userKey) {
            currentKey = userKey
            loadedFor = null
            recentRoomsFlow.tryEmit(emptyList())
            if (recentLoading) {
                reloadPending = true
            }
        }
        return userKey
    }

    fun startLiveRoomListSync() {
        // This guard makes sure the room-info collector is started only once per ViewModel.
        if (syncStarted) return
        syncStarted = true
        viewModelScope.launch {
            // Each non-null room-info value starts a load, so changes to the local room list
            // appear in the merged list.
            LiveRoomsSwitchUtils.mLiveRoomInfoFlow.collect { value -> if (value != null) loadRecentWatchedLiveRooms() }
        }
    }

    init {
        // These collectors run for the whole life of the ViewModel and start a load only when the
        // user key differs from currentKey.
        viewModelScope.launch { VzanSPUtils.refreshFlow.collect { checkUserChanged() } }
        viewModelScope.launch { LiveRoomsSwitchUtils.mAuditVersionFlow.collect { checkUserChanged() } }
    }
}
