/*
 * Builds log records for upload. The private constructor is reached only through createDataBean
 * and createStaticDataBean, which fill the event fields from their arguments and attach a device
 * string from device(). device() joins two kinds of data: a block of build and app facts that is
 * built once per process, and values read again on each call from preferences, live-room switches,
 * the current activity and a cached web view version string. cacheSystemChromeVersion must run
 * before device() for that version to appear; until then the SystemUA entry is empty. The integer
 * constants in the companion are the eventType codes that callers pass in.
 */
package com.norvovia.uploadtool

import android.os.Build
import com.efs.sdk.base.core.util.PackageUtil
import com.umeng.commonsdk.UMConfigure
import com.vellevik.lib_base.base.AppContextHolder2
import com.vellevik.lib_base.utils.ActivityStackManager
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.utils.AppInitUtils
import com.norvovia.utils.LiveRoomsSwitchUtils
import com.norvovia.utils.TimeUtils
import appstart.AppStartRecorder
import java.util.Date

/**
 * The fields after info default to non-null unset values (empty strings, -1). Only
 * createStaticDataBean fills them, so a bean from createDataBean carries these defaults.
 */
class VZanSDKLogBean private constructor(
    val eventType: Int? = null,
    val liveStatus: String? = null,
    val nickname: String? = null,
    val zbId: Long? = null,
    val ip: String? = null,
    val os: Int? = 1,
    val device: String? = null,
    val addTime: String? = null,
    val info: VZanSDKLogInfoVideoBean? = null,

    val uuserId: String = "",
    val isTopic: Int = -1,
    val playType: Int = -1,
    val  streamId: String = "",
    val vztopicId: String = "",

    val appVersion: String = ""
) {

    companion object {

        // 极光推送标签
        const val EVENT_TYPE_JPUSH_TAG = 7101
        // 主题信息
        const val EVENT_TYPE_APP_TOPIC_INFO = 7102
        /**
         * Every other code here has four digits, and this one has five. The constructor accepts
         * any Int as eventType, so none of these values is checked.
         */
        const val EVENT_TYPE_APP_TOPIC_INFO_FAILED = 71021
        // 播放器初始化数据
        const val EVENT_TYPE_APP_PLAYER_INIT = 7103
        const val EVENT_TYPE_APP_PLAYER_EVENT_ERROR = 7104
        const val EVENT_TYPE_APP_PLAYER_EVENT_CUSTOM = 7105
        const val EVENT_TYPE_APP_PLAYER_EVENT_CONSOLE = 7106
        const val EVENT_TYPE_APP_PLAYER_EVENT_CONSOLE_ERROR = 7107
        const val EVENT_TYPE_APP_PLAYER_EVENT_CONSOLE_CALLBACK = 7108
        const val EVENT_TYPE_APP_PLAYER_EVENT_LIST_LOG = 7109

        // 播放器灰度环境数据
        const val EVENT_TYPE_APP_PLAYER_GRAY = 7110

        // 支付信息
        const val EVENT_TYPE_APP_PAY = 7111
        // 小程序返回信息
        const val EVENT_TYPE_APP_MINI_PROGRAM_RESP = 7112

        const val EVENT_TYPE_APP_PLAYER_STATIST = 7133
        const val EVENT_TYPE_H5_PLAYER_STATIST = 7134
        const val EVENT_TYPE_H5_OTHER_STATIST = 7135

        const val EVENT_TYPE_START_TOPIC_LIVE_PAGE = 7180
        const val EVENT_TYPE_START_SAME_TOPIC_URL = 7181
        const val EVENT_TYPE_START_TOPIC_LIVE_PAGE_EXT = 7182

        const val EVENT_TYPE_TBS_WEB_VIEW_EVENT = 7004
        const val EVENT_TYPE_WEB_NO_SUPPORT_TBS_EVENT = 7005
        const val EVENT_TYPE_OPEN_APP_HOME_URI = 7006
        const val EVENT_TYPE_COMMAND_REC = 7007
        // 用户的登录信息
        const val EVENT_TYPE_LOGIN_LOG = 7008
        // Web扫一扫的数据
        const val EVENT_TYPE_WEB_QRSCAN = 7009
        const val EVENT_TYPE_HOSTNAME_ERROR = 7011
        const val EVENT_TYPE_DRM_ERROR = 7012

        const val EVENT_TYPE_VIDEO = 2001
        const val EVENT_TYPE_SOCKET = 2002

        // Tinker热修复
        const val EVENT_TYPE_TINKER_DOWNLOAD = 7200
        const val EVENT_TYPE_TINKER_INSTALL = 7201
        const val EVENT_TYPE_TINKER_LOAD = 7202
        const val EVENT_TYPE_TINKER_ERROR = 7204
        // 日志上传专用
        const val EVENT_TYPE_UPLOAD_LOG_FILE = 7301

        const val EVENT_TYPE_UPLOAD_CRASH_LOG = 7400

        const val EVENT_TYPE_SSL_ERROR = 7410

        const val EVENT_TYPE_SSL_ERROR_WHITELIST = 7411

        const val EVENT_TYPE_NATIVE_CRASH = 7420

        const val EVENT_TYPE_LIVE_PUSH = 6001

        /**
         * Starts empty and keeps the first non-blank value passed to cacheSystemChromeVersion, for
         * the lifetime of the process.
         */
        private var SystemWebViewUA = ""
        fun cacheSystemChromeVersion(chromeVer: String?) {
                // The first value wins: once the cache is set, a later call with a different
                // string is ignored.
                if (SystemWebViewUA.isNotEmpty()) return
                // Null or blank input leaves the cache empty, so a later call can still set it.
                if (chromeVer.isNullOrBlank()) return
                SystemWebViewUA = chromeVer
        }


        /**
         * Packs userId, userName and tpId into nickname as a query-style string, for example
         * userId=5&userName=a&tpId=9. os is fixed at 1, and addTime is taken at the moment of the
         * call.
         */
        fun createDataBean(eventType: Int,
                           liveStatus: String,
                           info: VZanSDKLogInfoVideoBean,
                           userName: String,
                           userId: String,
                           ip: String,
                           tpId: String,
                           zbId: Long,
                           ): VZanSDKLogBean {
                return VZanSDKLogBean(
                        eventType = eventType,
                        liveStatus = liveStatus,
                        nickname = "userId=$userId&userName=${userName}&tpId=${tpId}",
                        zbId = zbId,
                        ip = ip,
                        os = 1,
                        device = device(),
                        addTime = TimeUtils.getNowTime(),
                        info = info
                )
        }


        /**
         * Works like createDataBean, but also copies userId and tpId into their own fields and
         * sets isTopic, playType and streamId. It also reads the app version code from the package
         * on every call.
         */
        fun createStaticDataBean(eventType: Int,
                           liveStatus: String,
                           info: VZanSDKLogInfoVideoBean,
                           userName: String,
                           userId: String,
                           ip: String,
                           tpId: String,
                           zbId: Long,
                           isTopicId: Int,
                           playerType: Int,
                           streamId: String
        ): VZanSDKLogBean {
                return VZanSDKLogBean(
                        eventType = eventType,
                        liveStatus = liveStatus,
                        nickname = "userId=$userId&userName=${userName}&tpId=${tpId}",
                        zbId = zbId,
                        ip = ip,
                        os = 1,
                        device = device(),
                        addTime = TimeUtils.getNowTime(),
                        info = info,

                        uuserId = userId,
                        isTopic = isTopicId,
                        playType = playerType,
                        streamId = streamId,
                        vztopicId = tpId,

                        appVersion = PackageUtil.getAppVersionCode(AppContextHolder2.getContext())
                )
        }


        /**
         * Each entry is written as &key=value followed by a newline. The leading entries are
         * copied from the cached deviceInfo, and the rest are read fresh on every call. If
         * currentActivity() throws, runCatching turns the failure into an empty name instead of
         * aborting the record.
         */
        fun device(): String {
                val json = StringBuilder(deviceInfo)
                        .append("&uid=" + VzanSPUtils.getUserId() + "\n")
                        .append("&uname=" + VzanSPUtils.getNickname() + "\n")
                        .append("&uphone=" + VzanSPUtils.getPhone() + "\n")
                        .append("&isAuditVersion=" + VzanSPUtils.isAuditVersion + "\n")
                        .append("&ChannelName=" + AppInitUtils.UMChannelName + "\n")
                        .append("&UMId=" + UMConfigure.getUMIDString(AppContextHolder2.getContext()) + "\n")
                        .append("&zbId=" + LiveRoomsSwitchUtils.getZBId() + "\n")
                        .append("&Domain=" + LiveRoomsSwitchUtils.getDomainUrl() + "\n")
                        .append("&isNativeHome=" + LiveRoomsSwitchUtils.isNativeHome() + "\n")
                        .append("&isNativeMine=" + LiveRoomsSwitchUtils.isNativeMine() + "\n")
                        .append("&isOpenDecoration=" + LiveRoomsSwitchUtils.isOpenDecoration() + "\n")
                        .append("&currentActivity=" + (runCatching { ActivityStackManager.currentActivity() }.getOrNull()?.javaClass?.simpleName.orEmpty()) + "\n")
                        .append("&AppStartTime=${mAPPStartTime}\n")
                        .append("&SystemTime=${TimeUtils.getNowTime()}" + "\n")
                        .append("&SystemUA=${SystemWebViewUA}" + "\n")
                        .append("&platform=Android\n")
                        .toString()
                return json
        }

        // 初始化后不再变化的设备信息
        private val deviceInfo: StringBuilder by lazy {
                // Built on first use and then reused. device() copies it into a new StringBuilder,
                // so appends made there never change this cached block. The context must already
                // be available through AppContextHolder2 when this first runs.
                StringBuilder()
                        .append("&Brand=" + brand + "\n")
                        .append("&SubBrand=" + subBrand + "\n")
                        .append("&Model=" + model + "\n")
                        .append("&System=" + "Android" + Build.VERSION.RELEASE + "(${Build.VERSION.SDK_INT})" + "\n")
                        .append("&AppVersion=" + PackageUtil.getAppVersionCode(AppContextHolder2.getContext()) + "\n")
                        .append("&TINKER_ID=" + "26.11.19.154009" + "\n")
                        .append("&PatchVersion=" + "26.11.19.154009" + "\n")
                        .append("&AppName=" + PackageUtil.getPackageName(AppContextHolder2.getContext()) + "\n")
        }

        /**
         * Formatted once, on first access, from the recorded process start time, so every record
         * in one run carries the same AppStartTime.
         */
        private val mAPPStartTime: String by lazy {
                TimeUtils.getTimeStr(Date(AppStartRecorder.startTimeMillis()))
        }

        /**
         * Reads Build on every access. A blank value, such as a manufacturer made only of spaces,
         * is reported as Unknown.
         */
        val brand: String
                get() {
                        val filed = Build.MANUFACTURER.trim().toString()
                        return if (filed.isBlank()) "Unknown" else filed
                }
        /**
         * Same rule as brand, applied to Build.BRAND.
         */
        val subBrand: String
                get() {
                        val filed = Build.BRAND.trim().toString()
                        return if (filed.isBlank()) "Unknown" else filed
                }

        /**
         * Same rule as brand, applied to Build.MODEL; the trimmed value is returned.
         */
        val model: String
                get() {
                        val filed = Build.MODEL.trim().toString()
                        return if (filed.isBlank()) "Unknown" else filed
                }
    }

}
