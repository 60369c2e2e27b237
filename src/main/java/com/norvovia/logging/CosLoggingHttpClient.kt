/*
 * Gives the COS HTTP client its own OkHttp builder, which turns off retries on connection failure.
 * When a callback is supplied, the builder also gets a network interceptor that reports each
 * request together with the proxy type of its route. The builder is set as the inherited builder
 * before the parent init runs, so the parent builds on these settings.
 */
package com.norvovia.logging

import androidx.compose.runtime.internal.StabilityInferred
import com.tencent.qcloud.core.http.HttpLogger
import com.tencent.qcloud.core.http.OkHttpClientImpl
import com.tencent.qcloud.core.http.QCloudHttpClient
import javax.net.ssl.HostnameVerifier
import okhttp3.Dns
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request

@StabilityInferred(parameters = 0)
class CosLoggingHttpClient(
    private val proxyTypeCallback: ((Request, String) -> Unit)? = null,
) : OkHttpClientImpl() {
    override fun init(
        builder: QCloudHttpClient.Builder,
        hostnameVerifier: HostnameVerifier,
        dns: Dns,
        logger: HttpLogger,
    ) {
        val okHttpBuilder = OkHttpClient.Builder()
            .retryOnConnectionFailure(false)
        proxyTypeCallback
            ?.let { callback ->
                okHttpBuilder.addNetworkInterceptor(
                    Interceptor { chain ->
                        val request = chain.request()
                        // 回调异常不影响请求本身
                        runCatching {
                            // The proxy type name comes from the active connection's route, and a
                            // missing connection or route yields UNKNOWN.
                            val type = chain.connection()?.route()?.proxy?.type()?.name
                                ?: "UNKNOWN"
                            callback(request, type)
                        }

                        // The request proceeds whether or not the callback threw, because
                        // runCatching swallows its errors.
                        val response = chain.proceed(request)
                        response
                    }
                )
            }
        builder.inheritBuilder = okHttpBuilder
        super.init(builder, hostnameVerifier, dns, logger)
    }
}
