/*
 * Keeps the current live room as a StateFlow seeded from a per-user SharedPreferences cache and
 * coordinates switching between rooms. A shared version counter, guarded by this object's lock, is
 * bumped by clear and by doSwitch, so a switch started with an older captured version gets a null
 * version. Readers such as getZBId, getDomainUrl and the native or decoration checks take the
 * flow's current value and fall back to cached IDs or defaults. Loaders run on Dispatchers.IO and
 * hand the work to top-level functions or lambda classes. A separate per-user list of recent rooms
 * is kept in SPUtils, newest first.
 */
package com.norvovia.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.vellevik.lib_base.base.AppContextHolder
import com.vellevik.lib_base.base.AppContextHolder2
import com.vellevik.lib_base.bean.BottomNaviGaSettingBean
import com.vellevik.lib_base.bean.LiveItemBean
import com.vellevik.lib_base.bean.ShopSwitchBean
import com.vellevik.lib_base.utils.GsonUtils
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.SPUtils
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.bean.MainBottomMenuBean
import com.norvovia.bean.MainLiveRoomInfo
import com.norvovia.ui.HomeMenuStartupPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive

object LiveRoomsSwitchUtils {

    private const val KEY_FIRST_ZBID = "KEY_FIRST_ZBID"

    internal val TAG = "LiveRoomsSwitchUtils ==>"

    // 切换房间版本号：每次开始/清理切换时递增。
    internal var switchVersion = 0L

    /**
     * The file name embeds the user ID, so each user has a separate cache; for example, uid 123
     * reads "LiveRoomInfo_123_V1".
     */
    private fun sp(): SharedPreferences {
        val uid = VzanSPUtils.getUserId()
        return AppContextHolder2.getContext().getSharedPreferences("LiveRoomInfo_" + uid + "_V1", Context.MODE_PRIVATE)
    }

    private fun getCache(): MainLiveRoomInfo? {
        // Any exception while reading or parsing gives null, and the inner return null statements
        // leave getCache directly.
        return runCatching {
            val sp = sp()
            // A cache written under a different audit mode is discarded; saveCache always stores
            // the JSON and this flag together.
            if (sp.getBoolean("auditVersion", false) != isAuditVersion()) {
                return null
            }
            val info = sp.getString("info", "").orEmpty()

            val roomInfo = GsonUtils.fromJson<MainLiveRoomInfo?>(info)
            if (roomInfo?.mShopSwitch?.id.isNullOrBlank()) return null
            // 非 STYLE_3 集群时，导航设置、域名或装修导航不完整的缓存视为无效
            val isStyle3 = ClusterType.fromValue("2") == ClusterType.STYLE_3
            // Outside that cluster, the cache is rejected when the nav setting is missing, when
            // the domain is blank, or when decoration is on outside audit mode and no remote menu
            // can be prepared from it.
            if (!isStyle3 && roomInfo != null && (
                        roomInfo.mNavSetting == null ||
                            roomInfo.mDomainHost.isNullOrBlank() ||
                            (roomInfo.mNavSetting?.openDecoration == true && !isAuditVersion() &&
                                HomeMenuStartupPolicy.prepareRemoteMenu(
                                    roomInfo.mDecorationNavInfo,
                                    roomInfo.mDomainHost,
                                ) == null)
                        )
            ) {
                return null
            }
            roomInfo
        }.getOrNull()
    }

    @Synchronized
    fun clear() {
        // Bumping the version first means a doSwitch that passes a launchVersion captured before
        // this call fails the equality check and gets a null version.
        switchVersion++
        runCatching {
            val mSp = sp()
            val edit = mSp.edit()
            edit.clear()
            edit.apply()
        }.onFailure {
            LogUtils.logTag(TAG, "清理直播间缓存失败: ${it.javaClass.simpleName}")
        }
        runCatching {
            SPUtils.remove(KEY_FIRST_ZBID)
        }.onFailure {
            LogUtils.logTag(TAG, "清理直播间 ID 失败: ${it.javaClass.simpleName}")
        }
        _mLiveRoomInfoFlow.value = null
    }

    /**
     * 获取当前请求版本号。
     */
    val requestVersion: Long
        /**
         * Callers capture this value and pass it to doSwitch as launchVersion; the lock matches
         * the one used in clear and doSwitch.
         */
        @Synchronized get() = switchVersion

    /**
     * 当前直播间信息，初始值取自本地缓存。
     */
    internal val _mLiveRoomInfoFlow = MutableStateFlow<MainLiveRoomInfo?>(getCache())
    val mLiveRoomInfoFlow: StateFlow<MainLiveRoomInfo?> = _mLiveRoomInfoFlow.asStateFlow()

    /**
     * This runs after the flow properties above are initialised, so the base library gets a ready
     * flow holding the cached value.
     */
    init {
        // The base library reads the current room (its domain) through AppContextHolder.
        AppContextHolder.mainLiveRoomInfo = mLiveRoomInfoFlow
    }

    /**
     * The room a topic link switched to, while the page that shows it is told of the switch.
     */
    var newLiveID: String? = null

    /**
     * Tells the user that the page now shows another live room.
     */
    fun showNewLiveDiglog(activity: Activity, shopSwitch: ShopSwitchBean?, tips: String) {
        if (activity.isFinishing || activity.isDestroyed) return
        // The ID is recorded only when the dialog will actually be shown; for a finishing or
        // destroyed activity, newLiveID keeps its old value.
        newLiveID = shopSwitch?.id
        AlertDialog.Builder(activity)
            .setTitle("直播间已切换")
            .setMessage(tips.ifBlank { "已为您切换到直播间：${shopSwitch?.name.orEmpty()}" })
            .setPositiveButton("知道了", null)
            .show()
    }

    /**
     * The room's own theme colour, as getServerThemeColor(zbId) reads it from the site attributes.
     */
    suspend fun getServerThemeColor(userId: String): String? = withContext(Dispatchers.IO) {
        com.norvovia.utils.getServerThemeColor(userId)
    }

    suspend fun doSwitch(userId: String, mDomainHost: String? = null, launchVersion: Long? = null): MainLiveRoomInfo? {
        return try {
            val callerJob = coroutineContext
            // User ID, union ID and audit flag are read on the caller's thread before the work
            // moves to IO.
            val triple = Triple(VzanSPUtils.getUserId(), VzanSPUtils.getUnionId(), isAuditVersion())
            // 调用方已取消或版本号已过期时不递增，版本号为 null
            val currentVersion = synchronized(this) {
                // Example: launchVersion 5 with switchVersion 5 raises the counter to 6 and uses
                // 6; if clear already moved it to 6, launchVersion 5 yields null and the counter
                // stays 6.
                if (callerJob.isActive && (launchVersion == null || launchVersion == switchVersion)) {
                    ++switchVersion
                } else {
                    null
                }
            }
            withContext(Dispatchers.IO) {
                DoSwitchLambda(currentVersion, userId, mDomainHost.orEmpty(), callerJob, triple)()
            }
        } catch (e: CancellationException) {
            null
        } catch (e: Exception) {
            LogUtils.logTag(TAG, "切换直播间失败: ${e.javaClass.simpleName}")
            null
        }
    }

    /**
     * The room's mall settings, as isAppMallOpen(zbId) reads them (a demo room in audit mode).
     */
    suspend fun isAppMallOpen(userId: String): ShopSwitchBean? = withContext(Dispatchers.IO) {
        com.norvovia.utils.isAppMallOpen(userId)
    }

    /**
     * Only persists the room; the flow is not updated here.
     */
    fun saveCache(mainLiveRoomInfo: MainLiveRoomInfo) {
        val sp = sp()
        sp.edit {
            putString("info", GsonUtils.toJson2(mainLiveRoomInfo))
            this.putBoolean("auditVersion", isAuditVersion())
        }
    }

    /**
     * 是否开启装修模式
     */
    fun isOpenDecoration(): Boolean {
        val isOpenDecoration = mLiveRoomInfoFlow.value?.mNavSetting?.openDecoration == true
        return isOpenDecoration
    }

    /**
     * 主页是否原生化
     */
    fun isNativeHome(): Boolean {
        // The native flags are integers, and only the value 1 counts as native.
        val isNative = mLiveRoomInfoFlow.value?.mNavSetting?.isNative == 1
        return isNative
    }

    /**
     * 个人中心是否原生化
     */
    fun isNativeMine(): Boolean {
        val isNative = mLiveRoomInfoFlow.value?.mNavSetting?.personalCenterIsNative == 1
        return isNative
    }

    suspend fun getDomain(userId: String): String? {
        return withContext(Dispatchers.IO) { DomainLambda(userId)() }
    }

    suspend fun getBottomNaviGaSetting(userId: String): BottomNaviGaSettingBean? =
        withContext(Dispatchers.IO) {
            BottomNaviGaSettingLambda(userId)()
        }

    /**
     * launchValidator is passed through unchanged to loadNecessaryData, which runs on IO.
     */
    suspend fun getNecessaryData(userId: String, mDomainHost: String? = null, launchValidator: () -> Boolean): MainLiveRoomInfo? =
        withContext(Dispatchers.IO) {
            loadNecessaryData(userId, mDomainHost.orEmpty(), launchValidator)
        }

    suspend fun getMainBottomNavigationInfo(userId: String): MainBottomMenuBean? =
        withContext(Dispatchers.IO) {
            MainBottomNavigationLambda(userId)()
        }

    /** 是否为审核版本 **/
    fun isAuditVersion() = VzanSPUtils.isAuditVersion
    val mAuditVersionFlow by lazy { MutableSharedFlow<Boolean>() }
    fun onAuditVersion() {
        // Each call starts a new coroutine in a fresh scope that no caller can cancel.
        CoroutineScope(Dispatchers.IO).launch {
            com.norvovia.utils.onAuditVersion()
        }
    }

    val mWebTbsFlow by lazy { MutableSharedFlow<Boolean>() }

    fun pushTbs() {
        CoroutineScope(Dispatchers.IO).launch {
            com.norvovia.utils.pushTbs()
        }
    }

    /**
     * 获取当前直播间 ID：
     * 优先取当前直播间信息中的 shopSwitch.id，其次取首个直播间 ID 缓存，
     * 再取本地直播间列表中第一个有效 ID，均无时返回 "0"
     */
    fun getZBId(): String {
        // A blank ID or "0" counts as absent; for example, a flow room with ID "0" falls through
        // to the KEY_FIRST_ZBID value.
        val shopId = mLiveRoomInfoFlow.value?.mShopSwitch?.id?.takeIf { !it.isNullOrBlank() && it != "0" }
        if (shopId != null) return shopId
        val firstZbId = runCatching {
            SPUtils.getString(KEY_FIRST_ZBID, "")
        }.getOrDefault("").takeIf { !it.isBlank() }
        if (firstZbId != null) return firstZbId
        val liveItemBean = getLiveItem().firstOrNull { !it.id.isNullOrBlank() }
        return liveItemBean?.id ?: "0"
    }

    fun getDomainUrl(): String {
        // Used when there is no room or its domain is blank.
        return mLiveRoomInfoFlow.value?.mDomainHost?.takeIf { it.isNotBlank() } ?: "https://app.example"
    }

    val mWebDebugFlow by lazy { MutableSharedFlow<Boolean>() }
    fun pushWebDebug() {
        CoroutineScope(Dispatchers.IO).launch {
            com.norvovia.utils.pushWebDebug()
        }
    }

    fun saveLiveItem(data: ShopSwitchBean) {
        val id = VzanSPUtils.getUserId()
        // Nothing is stored when no user is known.
        if (id.isNotEmpty()) {
            val key = "live_${id}"
            val json = SPUtils.getString(key, "")
            // Corrupt JSON gives an empty list, and null entries are dropped.
            var list = try {
                GsonUtils.fromJson<ArrayList<LiveItemBean?>>(json)?.filterNotNull()?.toMutableList() ?: mutableListOf()
            } catch (e: Exception) {
                mutableListOf()
            }
            try {
                // Removes any entry with the same ID and then inserts at the front, so saving B
                // into [A, B, C] gives [B, A, C].
                val find = list.filter { it.id == data.id }
                list.removeAll(find)
                val liveItemBean = LiveItemBean(id = data.id, logoImg = data.logoImg, name = data.name)
                list.add(0, liveItemBean)
            } catch (e: Exception) {
            }
            // The list is written back even if the update above threw, and in that case it is
            // written unchanged.
            SPUtils.putString(key, GsonUtils.toJson2(list))
        }
    }

    /**
     * Reads the same per-user key that saveLiveItem writes; any failure gives an empty list.
     */
    fun getLiveItem(): List<LiveItemBean> = runCatching {
        LogUtils.log("====VzanSPUtils.getVZid()==" + VzanSPUtils.getUserId())
        val id = VzanSPUtils.getUserId()
        val key = "live_${id}"
        val json = SPUtils.getString(key, "")
        var list = try {
            GsonUtils.fromJson<ArrayList<LiveItemBean?>>(json)?.filterNotNull()?.toMutableList() ?: mutableListOf()
        } catch (e: Exception) {
            mutableListOf()
        }
        return list
    }.getOrDefault(mutableListOf())


}
