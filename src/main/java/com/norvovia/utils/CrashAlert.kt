/*
 * Shows a dialog telling the user that the previous run ended in a native crash, once a usable
 * Activity exists. A Main-thread coroutine polls the Activity stack, then builds the message from
 * the summary held by CrashHookReader and the first-crash time stored by CrashFlags.
 */
package com.norvovia.utils

import android.app.Activity
import android.app.AlertDialog
import com.vellevik.lib_base.utils.ActivityStackManager
import com.vellevik.lib_base.utils.LogUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object CrashAlert {
    private const val TAG = "CrashAlert"
    private const val RETRY_INTERVAL_MS = 500L
    private const val MAX_WAIT_MS = 15_000L

    fun showWhenReady() {
        CoroutineScope(Dispatchers.Main).launch {
            // This is an attempt count rather than a time: 15_000 / 500 gives 30 tries, which with
            // the delays spans about 15 seconds.
            val deadline = MAX_WAIT_MS / RETRY_INTERVAL_MS
            repeat(deadline.toInt()) {
                val activity = runCatching { ActivityStackManager.currentActivity() }.getOrNull()
                // A finishing or destroyed Activity cannot host a dialog, so it is skipped and
                // polling continues.
                if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                    show(activity)
                    return@launch
                }
                delay(RETRY_INTERVAL_MS)
            }
            LogUtils.i(TAG, "等待 Activity 超时，跳过崩溃提示弹窗")
        }
    }

    private fun show(activity: android.app.Activity) {
        // Any failure while reading the crash data or showing the dialog is only logged, so the
        // prompt never throws out of the coroutine.
        try {
            val summary = CrashHookReader.lastSummary
            val firstAt = CrashFlags.firstCrashAt()
            // firstCrashAt returns 0 when the flag file is missing or unreadable, and that case
            // shows the unknown-time text.
            val time = if (firstAt > 0) {
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(firstAt))
            } else {
                "未知"
            }

            val message = buildString {
                append("应用上次运行发生了 Native 崩溃，已记录：\n")
                append(summary ?: "（详情见 cacheDir/crash_exit.log）")
                append("\n首次崩溃时间：")
                append(time)
            }

            AlertDialog.Builder(activity)
                .setTitle("崩溃检测")
                .setMessage(message)
                .setPositiveButton("知道了", null)
                .setCancelable(true)
                .show()
        } catch (t: Throwable) {
            LogUtils.i(TAG, "崩溃提示弹窗展示失败: ${t.message}")
        }
    }
}
