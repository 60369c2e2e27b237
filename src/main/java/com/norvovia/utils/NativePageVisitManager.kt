/*
 * Connects a NativePageVisitReporter to app state and services. It gives the reporter the current
 * room, user and login state as a context, the entry room from AppDataCenter, a room-info fetcher
 * through HomeManager, and a visit submitter. Two coroutines pass changes of the live room flow
 * and of stored login data to the reporter's onContextChanged. Page visibility calls go straight
 * to the reporter.
 */
package com.norvovia.utils

import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.api.HomeManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object NativePageVisitManager {

    /**
     * SupervisorJob stops a failure in one collector from cancelling the other, and Main.immediate
     * runs launched work at once when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var lastRoomId: String? = null

    // Bumped every time the current room id changes
    private var roomRevision = 0L

    internal val reporter = NativePageVisitReporter(
        scope = scope,
        contextProvider = {
            val liveInfo = LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value
            val roomId = liveInfo?.mShopSwitch?.id
            if (roomId != lastRoomId) {
                // This runs only when the reporter asks for context. So for room ids A, A, B the
                // revision goes 1, 1, 2, and a first id of null leaves it at 0.
                lastRoomId = roomId
                roomRevision++
            }
            NativeVisitContext(
                roomId = roomId,
                roomRevision = roomRevision,
                userId = VzanSPUtils.getUserId(),
                isLogin = !VzanSPUtils.getToken().isNullOrBlank()
            )
        },
        entryRoomProvider = {
            val info = AppDataCenter.liveRoomInfo
            info?.let {
                NativeVisitRoomInfo(
                    liveId = it.id,
                    generalizeShopId = it.generalizeShopId?.toIntOrNull()
                )
            }
        },
        roomInfoFetcher = { requestId ->
            val response = HomeManager.getLiveRoomInfo(
                hashMapOf(
                    "zbid" to requestId,
                    "generalizeShopId" to "0",
                    "isNewDomain" to "1"
                )
            )
            val roomInfo = response.dataBean
            if (response.isSuccess && roomInfo != null) {
                // A null or blank id in the response falls back to the requested id.
                NativeVisitRoomInfo(
                    liveId = roomInfo.id?.takeIf { it.isNotBlank() } ?: requestId,
                    generalizeShopId = roomInfo.generalizeShopId?.toIntOrNull()
                )
            } else {
                // A failed response or a missing data bean means no room info.
                null
            }
        },
        visitSubmitter = { params ->
            HomeManager.reportPageVisit(params).isSuccess
        },
        logger = { LogUtils.log("NativePageVisit", it) }
    ).also { visitReporter ->
        scope.launch {
            // These collectors keep running for as long as the scope lives.
            LiveRoomsSwitchUtils.mLiveRoomInfoFlow.collect {
                visitReporter.onContextChanged()
            }
        }
        scope.launch {
            // refreshFlow emits on each change of user id or token and when the login is cleared.
            VzanSPUtils.refreshFlow.collect {
                visitReporter.onContextChanged()
            }
        }
    }

    fun setPageVisible(page: NativeVisitPage, visible: Boolean) {
        reporter.setPageVisible(page, visible)
    }
}
