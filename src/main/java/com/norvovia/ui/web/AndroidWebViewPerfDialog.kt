/*
 * Builds a debug dialog that opens at once with a placeholder text. It then fills that text in a
 * coroutine once both log files have been read. The title shows the milliseconds from durationMs,
 * taken as a SystemClock.elapsedRealtime mark, to the moment show() runs.
 */
package com.norvovia.ui.web

import android.app.AlertDialog
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.norvovia.utils.LogFileOutputUtils
import kotlinx.coroutines.launch

/**
 * 调试用“收集日志”弹窗：显示页面启动耗时与本页的性能日志、网络日志（文件读取完成后填入）。
 */
class AndroidWebViewPerfDialog(
    private val fragment: Fragment,
    private val perfLog: LogFileOutputUtils,
    private val networkLog: LogFileOutputUtils,
    private val durationMs: Long,
) {
    fun show() {
        val context = fragment.requireContext()
        // Converts 16 dp to pixels, for example 16 × density 3.0 = 48 px.
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        val text = TextView(context).apply {
            setPadding(padding, padding, padding, padding)
            setTextIsSelectable(true)
            textSize = 11f
            text = "读取日志中…"
        }
        AlertDialog.Builder(context)
            .setTitle("WebView 日志（页面启动 ${android.os.SystemClock.elapsedRealtime() - durationMs} ms）")
            .setView(ScrollView(context).apply { addView(text) })
            .setPositiveButton("关闭", null)
            .show()
        // The read is tied to the fragment's view lifecycle, so the coroutine is cancelled if the
        // view goes away first. Accessing viewLifecycleOwner throws while the fragment has no
        // view, so show() must only be called while its view exists.
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            val perf = perfLog.readLogText()
            val network = networkLog.readLogText()
            text.text = "【性能日志】\n$perf\n\n【网络日志】\n$network"
        }
    }
}
