/*
 * Logs one warning per failed OkHttp call: the method, the URL without user info, query or
 * fragment, the last phase entered, the time since callStart, the cancel flag and the exception
 * type. Each start or end hook only overwrites a stage label, so the logged stage is whichever
 * phase began most recently before the failure. State lives in two unsynchronized instance fields.
 */
package com.vellevik.lib_base.network

import android.util.Log
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Request

class NetworkFailureEventListener : EventListener() {
    /**
     * Set in callStart; if that hook never ran, it stays 0 and the logged elapsed time is the raw
     * nanoTime value.
     */
    private var startedAtNanos = 0L
    private var stage = "等待执行"

    override fun callStart(call: Call) {
        startedAtNanos = System.nanoTime()
    }

    override fun dnsStart(call: Call, domainName: String) {
        stage = "DNS 解析"
    }

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        stage = "建立连接"
    }

    override fun secureConnectStart(call: Call) {
        stage = "TLS 握手"
    }

    override fun requestHeadersStart(call: Call) {
        stage = "发送请求头"
    }

    override fun requestBodyStart(call: Call) {
        stage = "发送请求体"
    }

    /**
     * Both header end and body end set the same waiting label; when a body is sent,
     * requestBodyStart overwrites this label until requestBodyEnd restores it.
     */
    override fun requestHeadersEnd(call: Call, request: Request) {
        stage = "等待响应"
    }

    override fun requestBodyEnd(call: Call, byteCount: Long) {
        stage = "等待响应"
    }

    override fun responseHeadersStart(call: Call) {
        stage = "读取响应头"
    }

    override fun responseBodyStart(call: Call) {
        stage = "读取响应体"
    }

    override fun callFailed(call: Call, ioe: IOException) {
        val request = call.request()
        val elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAtNanos)
        // Strip credentials, query and fragment before logging the URL.
        val safeUrl = request.url.newBuilder().username("").password("").query(null).fragment(null).build()
        Log.w(
            "NetworkFailure",
            "请求失败：${request.method} $safeUrl，最后阶段=$stage，耗时=${elapsedMs}ms，取消标记=${call.isCanceled()}，异常=${ioe.javaClass.simpleName}",
            ioe
        )
    }
}
