/*
 * Builds memory and WebView diagnostics as readable text. getFullMemoryReport joins three
 * sections. The first has JVM, native-heap and system figures from Runtime, Debug and
 * ActivityManager. The second has VmRSS and VmSize for processes whose names look like WebView
 * renderers, read from /proc. The third has the system WebView and X5 kernel versions. A
 * JavaScript snippet returns page memory and timing as JSON, and a helper wraps such text with the
 * app's JVM usage. Kotlin-side sizes are whole megabytes.
 */
package com.norvovia.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Debug
import android.webkit.WebView
import com.tencent.smtt.sdk.QbSdk
import java.io.BufferedReader
import java.io.FileReader

object MemoryUtils {

    /**
     * 获取应用内存信息
     */
    fun getAppMemoryInfo(context: Context): String {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        // getMemoryInfo fills memoryInfo in place; availMem and lowMemory are read from it
        // afterwards.
        activityManager.getMemoryInfo(memoryInfo)

        val runtime = Runtime.getRuntime()
        // Integer division truncates: 1,572,863 bytes becomes 1 MB, not 1.5.
        val maxMemory = runtime.maxMemory() / 1024 / 1024
        val totalMemory = runtime.totalMemory() / 1024 / 1024
        val freeMemory = runtime.freeMemory() / 1024 / 1024
        // Derived from already-truncated values. For example, 10.9 MB total and 0.95 MB free give
        // 10 − 0 = 10, while the exact difference is 9.95.
        val usedMemory = totalMemory - freeMemory
        val availMem = memoryInfo.availMem / 1024 / 1024
        val isLowMemory = memoryInfo.lowMemory

        // trimMargin strips each line's indentation up to the leading '|'. The second '|' on the
        // low-memory line stays as text, so the footer rule shares that line.
        return """
            |===应用内存信息===
            |JVM最大内存：${maxMemory}-MB
            |JVM已分配内存：${totalMemory}-MB
            |JVM空闲内存：${freeMemory}-MB
            |JVM已使用内存：${usedMemory}-MB
            |Native堆大小：${Debug.getNativeHeapSize() / 1024 / 1024}-MB
            |Native堆已分配：${Debug.getNativeHeapAllocatedSize() / 1024 / 1024}-MB
            |Native堆空闲：${Debug.getNativeHeapFreeSize() / 1024 / 1024}-MB
            |系统可用内存：${availMem}-MB
            |低内存状态：${if (isLowMemory) "是" else "否"}|==================
        """.trimMargin()
    }

    /**
     * 获取完整内存报告
     */
    fun getFullMemoryReport(context: Context): String {
        // Sections are gathered in report order: app memory, WebView process memory, then version
        // info.
        val memoryInfo = getAppMemoryInfo(context)
        val webViewMemoryInfo = getWebViewProcessMemory(context)
        val webViewVersion = getWebViewVersionInfo()
        return """
            $memoryInfo
            
            $webViewMemoryInfo
            
            $webViewVersion
        """.trimIndent()
    }

    /**
     * 获取 H5 页面精准内存信息脚本
     * 使用 Performance API 读取页面真实内存使用情况
     */
    fun getH5MemoryInfoScript(): String {
        // An immediately invoked function whose value is the JSON string, so evaluating it in a
        // page returns that string. Memory fields become 'N/A' without performance.memory, and the
        // user agent is cut to 100 characters plus '...'.
        return """
            (function() {
                var memory = performance.memory;
                var timing = performance.timing;
                var navigation = performance.navigation;
                
                var result = {
                    // 内存信息（Chrome/Edge 支持）
                    usedJSHeapSize: memory ? (memory.usedJSHeapSize / 1024 / 1024).toFixed(2) + ' MB' : 'N/A',
                    totalJSHeapSize: memory ? (memory.totalJSHeapSize / 1024 / 1024).toFixed(2) + ' MB' : 'N/A',
                    jsHeapSizeLimit: memory ? (memory.jsHeapSizeLimit / 1024 / 1024).toFixed(2) + ' MB' : 'N/A',
                    
                    // 页面加载时间
                    pageLoadTime: timing ? (timing.loadEventEnd - timing.navigationStart) + ' ms' : 'N/A',
                    domReadyTime: timing ? (timing.domContentLoadedEventEnd - timing.navigationStart) + ' ms' : 'N/A',
                    
                    // 资源数量
                    resourceCount: performance.getEntriesByType('resource').length,
                    
                    // 页面信息
                    url: window.location.href,
                    title: document.title,
                    userAgent: navigator.userAgent.substring(0, 100) + '...'
                };
                
                return JSON.stringify(result);
            })();
        """.trimIndent()
    }

    /**
     * 获取 WebView 内存使用情况
     */
    fun getWebViewMemoryUsage(webViewInfo: String): String {
        val runtime = Runtime.getRuntime()
        // This is the current process's JVM heap in use, in whole MB. webViewInfo is inserted as
        // given, directly before the footer.
        val memoryInfo = runtime.totalMemory() - runtime.freeMemory()
        return """
            |===WebView内存使用===
            |当前内存使用：${memoryInfo / 1024 / 1024}-MB
            |$webViewInfo|======================
        """.trimMargin()
    }

    /**
     * 获取 WebView 独立进程内存信息
     */
    fun getWebViewProcessMemory(context: Context): String {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningAppProcesses = activityManager.runningAppProcesses

        // Matches by name fragments ':webview_' or ':sandboxed_process'. A null process list and
        // an empty match list both return the not-found message.
        val webViewProcesses = runningAppProcesses?.filter {
            it.processName.contains(":webview_") || it.processName.contains(":sandboxed_process")
        }

        if (webViewProcesses.isNullOrEmpty()) {
            return "未找到 WebView 进程"
        }

        val sb = StringBuilder()
        sb.append("===WebView 进程内存===\n")
        webViewProcesses.forEach { process ->
            val pid = process.pid
            val processName = process.processName
            // readProcessStatus already turns read errors into text, so such a failure appears
            // under the process line rather than through this catch.
            try {
                val memInfo = readProcessStatus(pid)
                sb.append("进程: $processName (PID: $pid)\n")
                sb.append(memInfo)
                sb.append("\n")
            } catch (e: Exception) {
                sb.append("进程: $processName (PID: $pid) - 读取失败: ${e.message}\n")
            }
        }
        return sb.toString()
    }

    /**
     * 读取进程内存状态
     */
    private fun readProcessStatus(pid: Int): String {
        return try {
            // /proc/<pid>/status holds 'Key: value' lines. The first VmRSS and VmSize lines are
            // kept whole, for example 'VmRSS: 123456 kB', and a missing key gives 'N/A'.
            val reader = BufferedReader(FileReader("/proc/$pid/status"))
            val lines = reader.readLines()
            reader.close()

            val vmRss = lines.find { it.startsWith("VmRSS:") } ?: "VmRSS: N/A"
            val vmSize = lines.find { it.startsWith("VmSize:") } ?: "VmSize: N/A"

            "$vmRss\n$vmSize"
        } catch (e: Exception) {
            "读取失败: ${e.message}"
        }
    }

    /**
     * 获取 WebView 版本信息
     */
    fun getWebViewVersionInfo(): String {
        val sb = StringBuilder()
        sb.append("===WebView 版本信息===\n")

        // 系统 WebView
        try {
            // The package may be null, which prints as 'null'; exceptions become text so the
            // report still completes.
            val webViewPackage = WebView.getCurrentWebViewPackage()
            sb.append("系统 WebView:\n")
            sb.append("  包名: ${webViewPackage?.packageName}\n")
            sb.append("  版本: ${webViewPackage?.versionName}\n")
        } catch (e: Exception) {
            sb.append("系统 WebView: 获取失败 - ${e.message}\n")
        }

        // X5 内核
        try {
            // Kept in its own try, so an X5 failure still leaves the system WebView section in the
            // output.
            val isX5 = QbSdk.isX5Core()
            val x5Version = QbSdk.getTbsVersion(null)
            sb.append("X5 内核:\n")
            sb.append("  是否使用 X5: $isX5\n")
            sb.append("  版本号: $x5Version\n")
        } catch (e: Exception) {
            sb.append("X5 内核: 获取失败 - ${e.message}\n")
        }

        return sb.toString()
    }
}
