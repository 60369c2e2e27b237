/*
 * Keeps a foreground service running while any caller holds it, and stops it once the last holder
 * lets go. Callers use the static start and release, which keep a reference count under a shared
 * lock and post delayed stop and watchdog tasks on the main thread. The service instance reports
 * through the volatile foregrounded flag whether startForeground has succeeded, and the static
 * side reads that flag to decide whether a new start intent is needed. Each start is meant to be
 * matched by one release.
 */
package com.norvovia.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.vellevik.lib_base.utils.LogUtils
import com.norvovia.R

class LiveKeepAliveService : Service() {

    companion object {
        private const val TAG = "LiveKeepAliveService"

        const val CHANNEL_ID = "channel_id_live_keepalive"
        const val NOTIFICATION_ID = 10086
        const val EXTRA_TARGET_ACTIVITY = "extra_target_activity"
        
        /**
         * If start is called within this delay after the last release, the pending stop is
         * cancelled and the running service is reused instead of being torn down and started
         * again.
         */
        private const val STOP_DELAY_MS = 800L
        /**
         * After startForegroundService the service must call startForeground within a short
         * deadline; the watchdog stops it if that has not happened by this time.
         */
        private const val WATCHDOG_TIMEOUT_MS = 4000L

        /**
         * Written by onCreate, onStartCommand and onDestroy, and read by start and watchdogCheck
         * without the lock, so it is marked volatile.
         */
        @Volatile private var foregrounded = false
        /**
         * Changed only under the lock and never taken below zero by release.
         */
        private var refCount = 0

        private val lock = Any()
        private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
        private var pendingStop: Runnable? = null
        private var pendingWatchdog: Runnable? = null

        /**
         * For example, two starts give refCount 2; the first release leaves 1 and returns, and the
         * second leaves 0 and schedules the stop. A start before the 800 ms delay ends cancels
         * that stop, raises the count to 1, and returns early if the service is still
         * foregrounded.
         */
        fun start(context: Context, targetActivityClass: Class<*>) {
            val appContext = context.applicationContext
            // The pending stop is cancelled under the same lock as the increment, so a stop that
            // is already queued cannot run after a new holder has registered.
            val alreadyForeground = synchronized(lock) {
                cancelPendingStop()
                refCount += 1
                foregrounded
            }

            // The running service already shows its notification, so no new intent is sent and the
            // target class is not passed on.
            if (alreadyForeground) {
                LogUtils.i(TAG, "start >>> already foregrounded, refCount=$refCount, target=${targetActivityClass.simpleName}")
                return
            }

            try {
                val t0 = SystemClock.elapsedRealtime()
                val intent = Intent(appContext, LiveKeepAliveService::class.java).apply {
                    putExtra(EXTRA_TARGET_ACTIVITY, targetActivityClass.name)
                }
                ContextCompat.startForegroundService(appContext, intent)
                scheduleWatchdog(appContext)

                LogUtils.i(TAG, "start >>> target: ${targetActivityClass.simpleName}, refCount=$refCount, cost=${SystemClock.elapsedRealtime() - t0}ms")
            } catch (t: Throwable) {
                // The count is reset to zero rather than lowered by one, so earlier holders are
                // cleared as well.
                synchronized(lock) { refCount = 0 }
                LogUtils.i(TAG, "start failed: ${t.javaClass.simpleName}: ${t.message}")
            }
        }

        /**
         * Calling release with the count already at 0 still schedules a stop, because the check is
         * for less than or equal to zero.
         */
        fun release(context: Context) {
            val appContext = context.applicationContext
            val shouldStop = synchronized(lock) {
                if (refCount > 0) {
                    refCount -= 1
                }
                refCount <= 0
            }
            if (!shouldStop) {
                LogUtils.i(TAG, "stop >>> still in use, refCount=$refCount")
                return
            }
            scheduleStop(appContext)
        }
        
        private fun scheduleStop(context: Context) {
            synchronized(lock) {
                cancelPendingStop()
                // The runnable captures the application context passed in by release, so it does
                // not hold on to an Activity.
                pendingStop = Runnable { stopServiceNow(context) }
                mainHandler.postDelayed(pendingStop!!, STOP_DELAY_MS)
            }
        }

        private fun stopServiceNow(context: Context) {
            synchronized(lock) {
                pendingStop = null
            }
            try {
                context.stopService(Intent(context, LiveKeepAliveService::class.java))
                LogUtils.i(TAG, "stop >>> stopService")
            } catch (t: Throwable) {
                LogUtils.i(TAG, "stop failed: ${t.message}")
            }
        }

        private fun scheduleWatchdog(context: Context) {
            synchronized(lock) {
                pendingWatchdog?.let { mainHandler.removeCallbacks(it) }
                pendingWatchdog = Runnable { watchdogCheck(context) }
                mainHandler.postDelayed(pendingWatchdog!!, WATCHDOG_TIMEOUT_MS)
            }
        }

        private fun watchdogCheck(context: Context) {
            // Returns without doing anything once onCreate or onStartCommand has reported a
            // successful startForeground.
            if (foregrounded) return
            LogUtils.i(TAG, "watchdog >>> not foregrounded in ${WATCHDOG_TIMEOUT_MS}ms, stop to avoid FGS timeout crash")
            try {
                context.stopService(Intent(context, LiveKeepAliveService::class.java))
            } catch (t: Throwable) {
                LogUtils.i(TAG, "watchdog stop failed: ${t.message}")
            }
        }

        private fun cancelPendingStop() {
            pendingStop?.let { mainHandler.removeCallbacks(it) }
            pendingStop = null
        }
    }

    /**
     * Built on first use from a non-quiet notification and reused for this service instance; it
     * may be null.
     */
    private val launchIntent by lazy(LazyThreadSafetyMode.NONE) { createLaunchPendingIntent() }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val t0 = SystemClock.elapsedRealtime()
        
        try { createNotificationChannel() } catch (t: Throwable) {
            LogUtils.i(TAG, "createNotificationChannel failed: ${t.message}")
        }

        // The quiet variant skips the label lookup and the PendingIntent, so onCreate reaches
        // startForeground sooner.
        val notification = buildNotification(quiet = true)
        foregrounded = startForegroundSafely(notification)

        if (foregrounded) {
            LogUtils.i(TAG, "onCreate >>> foregrounded in ${SystemClock.elapsedRealtime() - t0}ms")
        } else {
            LogUtils.i(TAG, "onCreate >>> startForeground failed, stopSelf")
            stopSelf()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val targetName = intent?.getStringExtra(EXTRA_TARGET_ACTIVITY)
        // Posting under the same NOTIFICATION_ID replaces the quiet notification from onCreate
        // with the full one that can be tapped.
        val ok = startForegroundSafely(buildNotification())
        foregrounded = ok

        LogUtils.i(TAG, "onStartCommand >>> ok=$ok, target=$targetName, flags=$flags, startId=$startId")

        if (!ok) stopSelf()
        // If the process is killed, the system does not recreate the service; only a new start
        // call brings it back.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        foregrounded = false
        // Cancels any stop still queued, since the service is already going away.
        synchronized(lock) { cancelPendingStop() }

        try {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        } catch (t: Throwable) {
            LogUtils.i(TAG, "stopForeground failed: ${t.message}")
        }

        LogUtils.i(TAG, "onDestroy")
        super.onDestroy()
    }

    // ========== 辅助方法 ==========

    private val appLabel: CharSequence
        get() = try { applicationInfo.loadLabel(packageManager) } catch (t: Throwable) { "直播中" }

    /**
     * If any builder step throws, it falls back to a minimal notification with only an icon, the
     * fixed title and low priority, and no tap action.
     */
    private fun buildNotification(quiet: Boolean = false): Notification {
        return try {
            NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_live_keepalive)
                .setContentTitle(if (quiet) "直播中" else appLabel)
                .apply {
                    if (!quiet) setContentText("点击返回")
                    setOngoing(true)
                    setSilent(true)
                    setShowWhen(false)
                    setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                    setPriority(NotificationCompat.PRIORITY_LOW)
                    setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                    if (!quiet) getLaunchPendingIntent()?.let { setContentIntent(it) }
                }
                .build()
        } catch (t: Throwable) {
            LogUtils.i(TAG, "buildNotification failed: ${t.javaClass.simpleName}: ${t.message}")
            NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_live_keepalive)
                .setContentTitle("直播中")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build()
        }
    }

    private fun createNotificationChannel() {
        // Low importance with badge, vibration, lights and sound turned off keeps the ongoing
        // notification silent.
        val channel = NotificationChannel(CHANNEL_ID, "直播观看", NotificationManager.IMPORTANCE_LOW).apply {
            description = "直播观看期间保持连接"
            setShowBadge(false)
            enableVibration(false)
            enableLights(false)
            setSound(null, null)
        }
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    private fun getLaunchPendingIntent(): PendingIntent? = launchIntent

    private fun createLaunchPendingIntent(): PendingIntent? {
        // When the package has no launcher intent this returns null, and the notification is built
        // without a tap action.
        val intent = packageManager.getLaunchIntentForPackage(packageName)?.apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        } ?: return null
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android targets;
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing intent with request code 0.
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * On Q and later it first asks for the mediaPlayback type. If that call throws, or on older
     * versions, it uses the two-argument overload, which relies on the type declared in the
     * manifest. It returns false only when both calls fail.
     */
    private fun startForegroundSafely(notification: Notification): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
                return true
            } catch (t: Throwable) {
                LogUtils.i(TAG, "startForeground(mediaPlayback) failed: ${t.javaClass.simpleName}: ${t.message}")
            }
        }

        return try {
            startForeground(NOTIFICATION_ID, notification)
            true
        } catch (t: Throwable) {
            LogUtils.i(TAG, "startForeground(manifest type) failed: ${t.javaClass.simpleName}: ${t.message}")
            false
        }
    }
}
