/*
 * Loads the live room info for a zbId and caches and publishes it only if the request still
 * belongs to the current switch. The caller's version and an owner triple of user id, union id and
 * audit flag identify that switch. Both are compared with LiveRoomsSwitchUtils while the fetch
 * runs and again before anything is written. The room comes either from a record built locally or
 * from getNecessaryData, then goes through one locked block that saves it and pushes it to the
 * shared room flow.
 */
package com.norvovia.utils

import com.vellevik.lib_base.bean.ShopSwitchBean
import com.vellevik.lib_base.utils.GsonUtils
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.SPUtils
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.bean.MainLiveRoomInfo
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull

internal class DoSwitchLambda(
    private val version: Long?,
    private val zbId: String,
    private val forcedRefreshCode: String,
    private val requestContext: CoroutineContext,
    private val owner: Triple<String, String, Boolean>
) {

    suspend operator fun invoke(): MainLiveRoomInfo? {
        // Without a version there is nothing to compare against later, so nothing is fetched.
        version ?: return null
        LogUtils.log(LiveRoomsSwitchUtils.TAG, "zbId = $zbId forcedRefreshCode = $forcedRefreshCode")
        // Which branch runs depends on comparing ClusterType for the constant "2", not on any
        // argument.
        val isLiveClusterType =
            ClusterType.fromValue("2") == ClusterType.STYLE_3
        val bean = if (isLiveClusterType) {
            if (zbId.isBlank()) return null
            // No request is made here: the key joins zbId, union id and refresh code, and the shop
            // switch holds only the id.
            MainLiveRoomInfo(
                zbId + VzanSPUtils.getUnionId() + forcedRefreshCode,
                ShopSwitchBean(id = zbId)
            )
        } else {
            // Gives up after 15000 ms; a timeout or a null result ends with null and no writes.
            val data = withTimeoutOrNull(15000L) {
                LiveRoomsSwitchUtils.getNecessaryData(zbId, forcedRefreshCode) {
                    synchronized(LiveRoomsSwitchUtils) {
                        // 切换新的业务线，停止任务
                        if (requestContext.isActive &&
                            version == LiveRoomsSwitchUtils.switchVersion &&
                            owner == Triple(
                                VzanSPUtils.getUserId(),
                                VzanSPUtils.getUnionId(),
                                LiveRoomsSwitchUtils.isAuditVersion()
                            )
                        ) return@getNecessaryData true
                        false
                    }
                }
            } ?: return null
            data
        }

        val mShopSwitch = bean.mShopSwitch
        val id = mShopSwitch?.id
        // A missing or empty shop switch id stops here, before any cache or flow write.
        if (id.isNullOrEmpty()) return null

        val context = coroutineContext
        // Rechecks under the same lock as the fetch callback, because the user or the switch
        // version may have changed during the fetch.
        return synchronized(LiveRoomsSwitchUtils) {
            if (context.isActive &&
                version == LiveRoomsSwitchUtils.switchVersion &&
                owner == Triple(VzanSPUtils.getUserId(), VzanSPUtils.getUnionId(), LiveRoomsSwitchUtils.isAuditVersion())
            ) {
                // The room joins the local switch list, except a cluster's or the audit demo's.
                if (!isLiveClusterType && !LiveRoomsSwitchUtils.isAuditVersion()) {
                    LiveRoomsSwitchUtils.saveLiveItem(mShopSwitch)
                }

                LogUtils.log(
                    LiveRoomsSwitchUtils.TAG,
                    "zbId = $zbId forcedRefreshCode = $forcedRefreshCode data = ${GsonUtils.toJson2(bean)}"
                )
                LiveRoomsSwitchUtils.saveCache(bean)
                SPUtils.putString("KEY_FIRST_ZBID", id)
                // Set last, after the cache and first-zbId writes.
                LiveRoomsSwitchUtils._mLiveRoomInfoFlow.value = bean
                return@synchronized bean
            }
            null
        }
    }
}
