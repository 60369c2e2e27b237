/*
 * Writes performance data reported by page JavaScript inside a WebView to an app log file. Scripts
 * call the @JavascriptInterface methods with either a whole JSON report or single events (errors,
 * long tasks, memory ticks and resource timings), and each method formats the values into lines
 * for the private log helpers. Every helper checks isPerfLogEnabled, passes the text through
 * stripBase64Images with MAX_LOG_LENGTH, writes through the weakly held LogFileOutputUtils, and
 * swallows any Throwable. readLogText reads the accumulated log back on the IO dispatcher.
 */
package com.norvovia.ui.web

import android.util.Log
import android.webkit.JavascriptInterface
import androidx.fragment.app.Fragment
import com.norvovia.utils.LogFileOutputUtils
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Once the LogFileOutputUtils behind logUtilsRef has been collected, every log call writes nothing
 * and readLogText returns an empty string.
 */
class PerfInterface(fragment: Fragment, logUtils: LogFileOutputUtils) {
    // 用弱引用持有，防止内存泄漏
    private val fragmentRef = WeakReference(fragment)
    private val logUtilsRef = WeakReference(logUtils)

    companion object {
        /**
         * 单条日志最大长度
         */
        private const val MAX_LOG_LENGTH = 10000

        // 日志行分隔符
        private const val LOG_SEPARATOR = "\n"
    }

    // ========== 日志输出 ==========
    fun logDebug(msg: String, lineBreak: String = LOG_SEPARATOR) {
        // Unlike the other three helpers, this one is public. A null result from stripBase64Images
        // drops the message without writing anything.
        try {
            if (!isPerfLogEnabled()) return
            val safeMsg = stripBase64Images(msg, MAX_LOG_LENGTH) ?: return
            logUtilsRef.get()?.logD(safeMsg, lineBreak)
        } catch (_: Throwable) {
            // 零容忍崩溃：吞掉所有日志异常
        }
    }

    /**
     * Follows the same steps as logDebug but writes through logW. logError and logVerbose below
     * differ only in the level method they call.
     */
    private fun logWarning(msg: String, lineBreak: String = LOG_SEPARATOR) {
        try {
            if (!isPerfLogEnabled()) return
            val safeMsg = stripBase64Images(msg, MAX_LOG_LENGTH) ?: return
            logUtilsRef.get()?.logW(safeMsg, lineBreak)
        } catch (_: Throwable) {
            // 零容忍崩溃：吞掉所有日志异常
        }
    }

    private fun logError(msg: String, lineBreak: String = LOG_SEPARATOR) {
        try {
            if (!isPerfLogEnabled()) return
            val safeMsg = stripBase64Images(msg, MAX_LOG_LENGTH) ?: return
            logUtilsRef.get()?.logE(safeMsg, lineBreak)
        } catch (_: Throwable) {
            // 零容忍崩溃：吞掉所有日志异常
        }
    }

    private fun logVerbose(msg: String, lineBreak: String = LOG_SEPARATOR) {
        try {
            if (!isPerfLogEnabled()) return
            val safeMsg = stripBase64Images(msg, MAX_LOG_LENGTH) ?: return
            logUtilsRef.get()?.logV(safeMsg, lineBreak)
        } catch (_: Throwable) {
            // 零容忍崩溃：吞掉所有日志异常
        }
    }

    // ========== 格式化工具 ==========
    private fun formatMs(ms: Long): String = if (ms < 0) "--" else "${ms}ms"
    /**
     * Divides by 1024.0 in floating point so the fraction is kept, for example 2560 bytes gives
     * "2.50 KB".
     */
    private fun formatKb(bytes: Long): String = "%.2f KB".format(bytes / 1024.0)

    /**
     * Divides by 1024 twice, for example 1572864 bytes gives "1.50 MB".
     */
    private fun formatMb(bytes: Long): String = "%.2f MB".format(bytes / 1024.0 / 1024.0)

    /**
     * 安全提取 JSON 对象：避免 optJSONObject 返回 null 导致 NPE
     * 返回一个空的 JSONObject，后续 opt* 调用自然返回默认值，无需额外 null 检查
     */

    private fun JSONObject.getJsonObjectOrEmpty(key: String): JSONObject {
        // optJSONObject returns null both for a missing key and for a value that is not an object.
        // Either case logs one warning per absent field before returning the empty object.
        return try {
            optJSONObject(key)?.let { it } ?: run {
                logWarning("⚠️ JSON缺少对象字段: $key")
                JSONObject()
            }
        } catch (e: Exception) {
            logWarning("⚠️ JSON对象字段异常: $key | ${e.message}")
            JSONObject()
        }
    }

    @JavascriptInterface
    fun onError(msg: String) {
        if (!isPerfLogEnabled()) return
        logError("❌ 监控异常: $msg")
    }

    // ✅JS上报完整分析报告（核心入口，已防御 null JSON）
    @JavascriptInterface
    fun onFullReportJson(jsonStr: String) {
        // Any exception from parsing or from the getJSONObject calls below reaches the final
        // catch, which logs one error line. Lines already written stay in the log, and the rest of
        // the report is skipped.
        try {
            if (!isPerfLogEnabled()) return
            val safeJsonStr = stripBase64Images(jsonStr, MAX_LOG_LENGTH)

            // A null here means the report is not logged at all, and only this warning is written.
            if (safeJsonStr == null) {
                logWarning("性能报告内容过大，已忽略")
                return
            }
            // Throws JSONException for text that is not a JSON object, and the outer catch handles
            // it.
            val json = JSONObject(safeJsonStr)


            // Each section falls back to an empty object, so a report without a timing block still
            // prints every timing line as 0ms instead of failing.
            val t = json.getJsonObjectOrEmpty("timing")
            val v = json.getJsonObjectOrEmpty("vitals")
            val network = json.getJsonObjectOrEmpty("network")
            val res = json.getJsonObjectOrEmpty("resources")
            val resStats = res.getJsonObjectOrEmpty("stats")
            val dom = json.getJsonObjectOrEmpty("dom")
            val mem = json.getJsonObjectOrEmpty("memory")

            // 提前解析轻量级数据
            val lcp = v.optLong("lcp")
            val cls = v.optDouble("cls")
            val fid = v.optLong("fid")

            // 头部
            logDebug("🌍 WEBVIEW 性能分析报告")
            logDebug("🔗 页面地址 : ${json.optString("url")}")

            // ✅ 网络状态判定
            val isOnline = network.optBoolean("onLine", true)
            val netType = network.optString("type")
            val downlink = network.optDouble("downlink")
            val rtt = network.optInt("rtt")

            val netStr = when {
                !isOnline -> "❌ 断网 (Offline)"
                // Matches only an explicit type of "unknown" with both downlink and rtt at zero.
                // For example, "4g" with 10.0 and 50 prints "4g (⬇️10.0Mbps 延迟50ms)".
                netType == "unknown" && downlink == 0.0 && rtt == 0 -> "获取失败"
                else -> "$netType (⬇️${downlink}Mbps 延迟${rtt}ms)"
            }
            logDebug("🔄 加载方式 : ${json.optString("navType")} | 网络状态 : $netStr")

            // 时间与渲染
            logDebug("⏱ 整体耗时 : ${t.optLong("totalTime")}ms")

            // ✅ 【JS层白屏告警】守卫判定 + 日志输出
            val fp = v.optLong("fp")
            // optLong gives 0 for a missing key, so only a negative value sent by the script
            // counts as no paint recorded.
            val fcp = v.optLong("fcp")
            val domNodes = dom.optInt("nodes")
            // Counts every entry, including ones that are not objects and are later skipped when
            // listed.
            val errCount = json.optJSONArray("errors")?.length() ?: 0

            // Online with 8 nodes trips the alert through the DOM rule alone. Online with 120
            // nodes, fp and fcp both -1 and 2 errors trips it through the third rule and logs both
            // the error reason and the render reason. A missing dom section reads nodes as 0,
            // which also trips the alert.
            val isWarningConditionMet =
                !isOnline || domNodes < 15 || (fp < 0 && fcp < 0 && errCount > 0)

            if (isWarningConditionMet) {
                logError("🚨🚨🚨 [严重告警] 页面疑似发生白屏 / 加载失败！")
                logError("🔍 诊断原因 :")

                if (!isOnline) {
                    logError("   👉 [网络] 设备断网，资源无法下载")
                }
                if (domNodes < 15) {
                    logError("   👉 [DOM] 节点极少(${domNodes}个)，可能原因: 1.HTML为空 2.Vue/React挂载失败(请查看上方Console报错) 3.前端正死锁等待JSBridge回调")
                }
                if (errCount > 0) {
                    logError("   👉 [报错] 存在 $errCount 个致命JS/网络报错阻断渲染")
                }
                // Listed only when there are at least 15 nodes, so a tiny DOM and missing paint
                // are never both given as reasons. Offline with 20 nodes and negative fp and fcp
                // also lists this line.
                if (fp < 0 && fcp < 0 && domNodes >= 15) {
                    logError("   👉 [渲染] 未触发屏幕绘制，可能被长任务阻塞或内核渲染崩溃")
                }
                logError("---------------------------------------------------------")
            } else {
                // 正常页面只打印提示（使用Warning级别，不提示ERROR）
                if (fp < 0 && fcp < 0) {
                    // Reached only when online with at least 15 nodes and not (no paint with
                    // errors). Both paints being negative here therefore means errCount is 0.
                    logWarning("⚠️ 提示 : 未获取到 FP/FCP，当前WebView内核可能不支持Paint API")
                }
            }

            // ✅ JS 错误
            val errs = json.optJSONArray("errors")
            val errorTotal = errs?.length() ?: 0
            logDebug("❌ 页面报错 : $errorTotal 个")
            if (errs != null && errs.length() > 0) {
                val size = errs.length()
                for (i in 0 until size) {
                    // Non-object entries are skipped but still use up an index, so the printed
                    // numbers can have gaps.
                    val e = errs.optJSONObject(i) ?: continue
                    // A value of 0 or less, or a missing one, leaves the suffix empty; 42 gives
                    // ":42" after the file.
                    val line = if (e.optInt("line") > 0) ":${e.optInt("line")}" else ""
                    logError("   ↳ [报错${i + 1}] ${e.optString("msg")} | 文件: ${e.optString("file")}$line")
                }
            }

            // 核心体验
            logDebug("")
            logDebug("🎨 核心体验 (Web Vitals)")
            // formatMs prints -1 as "--" and 1200 as "1200ms"; a missing key reads as 0 and prints
            // "0ms".
            logDebug(" ✅ FP (白屏结束)    : ${formatMs(v.optLong("fp"))}")
            logDebug(" ✅ FCP (内容显示)   : ${formatMs(v.optLong("fcp"))}")

            // ✅ LCP/CLS/FID 附带元素详情
            val lcpDetail = v.optString("lcpDetail")
            val clsDetail = v.optString("clsDetail")
            val fidDetail = v.optString("fidDetail")

            // LCP and CLS need a positive value for the detail suffix, while FID accepts 0, so a
            // 0ms first input still shows its event detail.
            val lcpSuffix = if (lcp > 0 && lcpDetail.isNotEmpty()) " [元素: $lcpDetail]" else ""
            val clsSuffix = if (cls > 0 && clsDetail.isNotEmpty()) " [元素: $clsDetail]" else ""
            val fidSuffix = if (fid >= 0 && fidDetail.isNotEmpty()) " [事件: $fidDetail]" else ""

            logDebug(" ✅ LCP (首屏完成)   : ${formatMs(lcp)}$lcpSuffix")
            logDebug(" ✅ CLS (布局偏移)   : ${if (cls < 0) "--" else "$cls$clsSuffix"}")
            logDebug(" ✅ FID (首次输入)   : ${formatMs(fid)}$fidSuffix")

            // 网络耗时
            logDebug("")
            logDebug("🌐 网络耗时 (Network Timing)")
            logDebug(" 🔀 重定向   : ${formatMs(t.optLong("redirect"))} | 📦 缓存检查 : ${formatMs(t.optLong("appCache"))}")
            logDebug(" 📡 DNS解析  : ${formatMs(t.optLong("dns"))} | 🔗 TCP连接  : ${formatMs(t.optLong("tcp"))}")
            logDebug(" 🔒 SSL握手  : ${formatMs(t.optLong("ssl"))} | ⚡️ TTFB     : ${formatMs(t.optLong("request"))}")
            logDebug(" 📄 数据下载 : ${formatMs(t.optLong("response"))}")
            logDebug(" ⏱ 首包时间 : ${formatMs(t.optLong("firstByteTime"))} | ⏱ 白屏准备 : ${formatMs(t.optLong("blankScreenTime"))}")

            // DOM 渲染
            logDebug("")
            logDebug("🧩 DOM与渲染 (DOM Timing)")
            logDebug(" 🧱 结构解析 : ${formatMs(t.optLong("domParse"))} | ⚙️ 可交互   : ${formatMs(t.optLong("domInteractive"))}")
            logDebug(" 🚀 DCL触发  : ${formatMs(t.optLong("domReady"))} | ↳ DCL回调  : ${formatMs(t.optLong("dclEvent"))}")
            logDebug(" 🏁 DOM完成  : ${formatMs(t.optLong("domComplete"))} | 🏁 Load触发 : ${formatMs(t.optLong("loadEvent"))}")
            logDebug(" 🌳 节点总数 : ${dom.optInt("nodes")} 个 | 🌲 嵌套深度 : ${dom.optInt("depth")} 层 | 🌿 最大子节点: ${dom.optInt("maxChildren")} 个")

            // 资源
            logDebug("")
            logDebug("📊 资源统计 (Resource Stats)")
            logDebug(" 🖼️ 媒体框架 : 图片 ${dom.optInt("imgs")} 张 | iFrame ${dom.optInt("iframes")} 个")
            logDebug(" 📦 资源总计 : ${res.optInt("totalCount")} 个 | 总大小: ${formatKb(res.optLong("totalSize"))}")
            // Requires js, css, img and xhr objects under resources.stats, because getJSONObject
            // throws when one is missing. The report then ends at the outer catch.
            logDebug("   📝 JS脚本 : ${resStats.getJSONObject("js").optInt("c")} 个, 共 ${formatKb(resStats.getJSONObject("js").optLong("s"))}")
            logDebug("   🎨 CSS样式: ${resStats.getJSONObject("css").optInt("c")} 个, 共 ${formatKb(resStats.getJSONObject("css").optLong("s"))}")
            logDebug("   🖼️ 图片资源: ${resStats.getJSONObject("img").optInt("c")} 个, 共 ${formatKb(resStats.getJSONObject("img").optLong("s"))}")
            logDebug("   📡 XHR请求: ${resStats.getJSONObject("xhr").optInt("c")} 个, 共 ${formatKb(resStats.getJSONObject("xhr").optLong("s"))}")

            val slowResources = res.optJSONArray("topSlow")

            if (slowResources != null && slowResources.length() > 0) {
                logDebug("")
                logDebug("🐌 最慢资源 Top 5")
                for (i in 0 until slowResources.length()) {
                    // getJSONObject throws on a non-object entry, which ends the report through
                    // the outer catch.
                    val it = slowResources.getJSONObject(i)
                    val dns = it.optLong("dns")
                    val tcp = it.optLong("tcp")
                    val ssl = it.optLong("ssl")
                    val ttfb = it.optLong("ttfb")
                    val download = it.optLong("download")
                    val size = it.optLong("size")
                    val cached = it.optBoolean("cache")
                    val type = it.optString("type")
                    val sizeStr = if (size > 0) formatKb(size) else "0.00 KB"
                    val cacheTag = if (cached) " (缓存)" else ""

                    // 安全校验：防止过长的内存溢出行
                    val name = it.optString("name")
                    // Skipped entries keep their position, so numbering from i + 1 can jump, for
                    // example from 1 to 3.
                    if (isBase64ImageText(name) || name.length > 6000) continue

                    logDebug("   ${i + 1}. [${type}] 耗时:${formatMs(it.optLong("duration"))} | 大小:${sizeStr}${cacheTag} | $name")

                    // SSL is printed but not tested, so a resource with only SSL time falls to the
                    // else branch. Cached resources without phase times get no extra line.
                    if (dns > 0 || tcp > 0 || ttfb > 0 || download > 0) {
                        logDebug("      ↳ DNS:${dns}ms | TCP:${tcp}ms | SSL:${ssl}ms | TTFB:${ttfb}ms | 下载:${download}ms")
                    } else if (it.optLong("duration") > 0L && !cached) {
                        logWarning("      ↳ 未获取内部细节(可能因跨域限制)")
                    }
                }
            }

            // 内存
            logDebug("")
            logDebug("🧠 JS堆内存")
            logDebug(" 🧠 JS堆已用:${formatMb(mem.optLong("used"))} | JS堆分配:${formatMb(mem.optLong("total"))} | JS堆上限:${formatMb(mem.optLong("limit"))}")

            // 并发状态监控上报
            val xhrConc = json.getJsonObjectOrEmpty("xhrConcurrency")
            logDebug("⚡ XHR/Fetch 并发峰值: ${xhrConc.optInt("peak", 0)} (当前: ${xhrConc.optInt("current", 0)})")

            logDebug("=========================================================\n")
        } catch (e: Exception) { logError("JSON解析异常：${e.message}") }
    }

    @JavascriptInterface
    fun onLongTask(name: String, duration: Long, startTime: Long, detail: String) {
        if (!isPerfLogEnabled()) return
        val detailInfo = if (detail.isNotEmpty()) " | 来源:$detail" else ""
        // The names "self" and "unknown" are shown with the main-thread label; any other name, and
        // startTime, are printed as given.
        logWarning("⚠️ 长任务(LongTask) | 名称:${if (name == "self" || name == "unknown") "主线程脚本" else name} | 耗时:${duration}ms | 发生时间:${startTime}ms$detailInfo")
    }

    /**  实时内存上报
     */
    @JavascriptInterface
    fun onMemoryTick(used: Long, total: Long, limit: Long) {
        if (!isPerfLogEnabled()) return
        logDebug("🧠 实时JS堆内存 | JS堆已用:${formatMb(used)} | JS堆分配:${formatMb(total)} | JS堆上限:${formatMb(limit)}")
    }

    @JavascriptInterface
    fun onResourceReport(
        url: String,
        type: String,
        duration: Long,
        size: Long,
        ttfb: Long,
        cached: Boolean,
        dns: Long,
        tcp: Long,
        download: Long
    ) {
        if (!isPerfLogEnabled()) return
        // 屏蔽 Base64 图片资源上报，防止无谓的冗余输出
        if (isBase64ImageText(url)) return

        // Uses Float division, unlike formatKb: 1536 bytes gives "1.50 KB". A size of zero or less
        // prints the fixed "0.00 KB".
        val sizeStr = if (size > 0) "%.2f KB".format(size / 1024f) else "0.00 KB"
        val cacheTag = if (cached) " (缓存)" else ""
        val detail =
            if (!cached && duration > 0) " | DNS:${dns}ms TCP:${tcp}ms TTFB:${ttfb}ms DL:${download}ms" else ""
        logDebug("📦 [$type] 耗时:${duration}ms | 大小:${sizeStr}${cacheTag}$detail | $url")
    }

    /**
     * 异步读取日志文件
     */
    suspend fun readLogText(): String {
        // Returns an empty string in four cases: logUtils has been collected, the coroutine is
        // cancelled, stripBase64Images returns null, or reading throws. Only the last case is also
        // written to Logcat.
        return try {
            // The file is read on the IO dispatcher, so this can be called from a main-thread
            // coroutine.
            withContext(Dispatchers.IO) {
                // 从弱引用获取日志工具
                val text = logUtilsRef.get()?.readLogText() ?: ""

                // 如果协程已不再活跃，丢弃结果
                if (!isActive) return@withContext ""
                stripBase64Images(text, MAX_LOG_LENGTH) ?: ""
            }
        } catch (_: CancellationException) {
            ""
        } catch (e: Exception) {
            android.util.Log.e("Perf===>", "read performance log failed: ${e.message}")
            ""
        }
    }
}
