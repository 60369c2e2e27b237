package com.norvovia.utils

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import cn.jpush.android.api.JPushInterface
import com.vellevik.lib_base.base.AppContextHolder2
import com.vellevik.lib_base.utils.VzanSPUtils

/**
 * The push side of the live-room subscriptions: the notification channel JPush posts on, whether
 * the system lets it show, and the JPush tags, one per room the user subscribed to.
 */
object JPushNotificationUtils {

    const val JPushChannelId = "channel_id_jpush_live"

    /**
     * True when the app's notifications are on and, from Android 8, the push channel is not
     * switched off (a channel not created yet counts as on).
     */
    fun isChannelEnabled(): Boolean {
        val manager = NotificationManagerCompat.from(AppContextHolder2.getContext())
        if (!manager.areNotificationsEnabled()) return false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        val channel = manager.getNotificationChannel(JPushChannelId) ?: return true
        return channel.importance != NotificationManagerCompat.IMPORTANCE_NONE
    }

    /**
     * Opens the system settings of the channel (from Android 8) or of the app's notifications.
     */
    fun openNewMsgSystemNotification(activity: Activity, channelId: String) {
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                .putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
        } else {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
        }
        activity.startActivity(intent)
    }

    /**
     * Sets the JPush tags to the rooms the saved message setting subscribes to, or clears them when
     * live alerts are off. With resume, a stopped push service is resumed first.
     */
    fun setTags(resume: Boolean = true) {
        val context = AppContextHolder2.getContext()
        if (resume && JPushInterface.isPushStopped(context)) {
            JPushInterface.resumePush(context)
        }
        val setting = VzanSPUtils.getMsgSetting()
        val rooms = setting?.liveSubscribe.orEmpty()
            .filter { it.subscribeFlag == "1" && !it.zbId.isNullOrBlank() }
            .mapNotNull { it.zbId }
            .toSet()
        if (setting?.liveStreamAlertEnable != "1" || rooms.isEmpty()) {
            JPushInterface.cleanTags(context, 1)
        } else {
            JPushInterface.setTags(context, 1, rooms)
        }
    }
}
