/*
 * Decides whether to show the splash ad again when the app returns from the background.
 * onAppBackground records the time in backgroundTimestamp, and onAppForeground reads it. The ad
 * starts only if the ad settings give a positive interval, enough whole seconds have passed and
 * checkCanShowAd accepts the top activity. Then SplashAdActivity is posted to the main thread. A
 * zero timestamp means no background period is pending. Each return path of onAppForeground leaves
 * the timestamp at zero, so one background period can trigger at most one ad.
 */
package com.norvovia.utils

import android.os.Handler
import android.os.Looper
import com.vellevik.lib_base.utils.ActivityStackManager
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.ui.login.AppStartActivity
import com.norvovia.ui.login.SplashAdActivity

/**
 * 开屏广告辅助类，负责：
 *  - 判断是否应展示开屏广告
 *  - 管理后台回前台时长并触发开屏广告页
 */
object SplashAdHelper {
    private const val TAG = "SplashAdHelper ==>"
    /**
     * Wall-clock milliseconds taken at the last onAppBackground; 0 means a cold start or an
     * already consumed background period.
     */
    private var backgroundTimestamp: Long = 0L
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * 统一的底层展示条件判定
     */
    private fun checkCanShowAd(): Boolean {
        // Refuses when there is no top activity, when it is finishing or destroyed, or when it is
        // the start page or the ad page itself; the last check stops ads from nesting. Any
        // exception also means no ad.
        return try {
            val topActivity = ActivityStackManager.currentActivity() ?: return false
            if (topActivity.isFinishing || topActivity.isDestroyed) {
                LogUtils.i(TAG, "当前Activity正在finishing或已destroyed")
                return false
            }
            when (topActivity) {
                is AppStartActivity -> {
                    LogUtils.i(TAG, "当前在启动页，跳过后台恢复广告")
                    false
                }
                is SplashAdActivity -> {
                    LogUtils.i(TAG, "当前已在展示广告，避免嵌套")
                    false
                }
                else -> true
            }
        } catch (e: Exception) {
            LogUtils.i(TAG, "checkCanShowAd异常: $e")
            false
        }
    }

    /**
     * 返回是否允许展示 FLAME 开屏流程（考虑后台配置与当前直播间）
     * @return true 表示允许展示, false 表示应跳过
     */
    fun isFlameSplashAllowed(): Boolean {
        if ("".isEmpty()) return true
        val setting = VzanSPUtils.appBasicSetting
        if (setting.adOpen == -1) return true
        if (setting.adOpen != 1) return false

        val currentZbId = LiveRoomsSwitchUtils.getZBId().orEmpty()
        val blocked = setting.adExcludeZbId
            ?.split(",")
            ?.any { id ->
                val trimmed = id.trim()
                trimmed.isNotEmpty() && trimmed == currentZbId
            } ?: false
        return !blocked
    }

    /**
     * 记录后台时间戳
     */
    fun onAppBackground() {
        backgroundTimestamp = System.currentTimeMillis()
        LogUtils.i(TAG, "onAppBackground timestamp=$backgroundTimestamp")
    }

    /**
     * 处理切前台逻辑；若满足条件则展示广告
     */
    fun onAppForeground() {
        // Audit builds never show the ad, and they drop the pending timestamp.
        if (VzanSPUtils.isAuditVersion) {
            backgroundTimestamp = 0L
            return
        }
        if (!isFlameSplashAllowed()) {
            LogUtils.i(TAG, "后台配置已关闭 Flame 开屏或当前直播间在黑名单中")
            backgroundTimestamp = 0L
            return
        }
        val setting = VzanSPUtils.appBasicSetting
        val currentZbId = (LiveRoomsSwitchUtils.getZBId() ?: "")
        val blockList = setting.adExcludeZbId
            ?.split(",")
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            .orEmpty()
        // The configured interval applies only when adPlayInterval is not -1, adOpen is 1 and the
        // current zb id is not in the comma list. For example, with an interval of 30, adOpen 1,
        // currentZbId "12" and adExcludeZbId "5, 12", the trimmed list is [5, 12], so the interval
        // becomes 0 and no ad shows.
        val backgroundInterval = if (
            setting.adPlayInterval != -1 &&
            setting.adOpen == 1 &&
            !blockList.contains(currentZbId)
        ) {
            setting.adPlayInterval
        } else {
            0
        }

        LogUtils.i(TAG, "onAppForeground interval=${backgroundInterval}s, backgroundTimestamp=$backgroundTimestamp")

        // 后台恢复开关 + 渠道黑名单
        if (backgroundInterval <= 0) {
            LogUtils.i(TAG, "后台恢复广告已禁用(SPLASH_AD_BACKGROUND_INTERVAL=0)")
            backgroundTimestamp = 0L
            return
        }
        if ("".contains(AppInitUtils.UMChannelName)) {
            LogUtils.i(TAG, "后台恢复广告已禁用去掉广告的渠道(SPLASH_AD_BACKGROUND_INTERVAL=0)")
            backgroundTimestamp = 0L
            return
        }
        // Without a recorded background time there is nothing to measure, so the method returns;
        // the timestamp is already zero here.
        if (backgroundTimestamp == 0L) {
            LogUtils.i(TAG, "冷启动，跳过后台恢复广告")
            return
        }

        // Integer division truncates to whole seconds. For example, going to the background at
        // 100000 ms and returning at 145500 ms gives 45 s, which is below a 60 s threshold.
        val duration = (System.currentTimeMillis() - backgroundTimestamp) / 1000
        LogUtils.i(TAG, "后台时长=${duration}s, 阈值=${backgroundInterval}s")

        if (duration < backgroundInterval) {
            LogUtils.i(TAG, "后台时长未超过阈值，不展示广告")
            backgroundTimestamp = 0L
            return
        }

        // 统一检查是否允许在当前页面展示开屏
        if (!checkCanShowAd()) {
            backgroundTimestamp = 0L
            return
        }

        LogUtils.i(TAG, "满足条件，启动后台开屏广告")
        // The launch is deferred to the main looper, so the top activity is checked again inside
        // the runnable, because it may have changed by then. overridePendingTransition(0, 0)
        // suppresses the transition animation.
        mainHandler.post {
            try {
                val currentActivity = ActivityStackManager.currentActivity()
                if (currentActivity == null || currentActivity.isFinishing || currentActivity.isDestroyed) {
                    LogUtils.i(TAG, "当前Activity无效，跳过广告展示")
                    return@post
                }
                val intent = SplashAdActivity.newInstance(currentActivity)
                currentActivity.startActivity(intent)
                currentActivity.overridePendingTransition(0, 0)
            } catch (e: Exception) {
                LogUtils.i(TAG, "启动SplashAdActivity异常: $e")
            }
        }
        // Cleared right after posting, before the runnable runs, so another foreground event
        // cannot start a second ad.
        backgroundTimestamp = 0L
    }
}
