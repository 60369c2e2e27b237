/*
 * Lazily builds one Retrofit instance and hands out API service proxies from it. A call to
 * create() first builds mRetrofit, which builds mOkHttpClient. That in turn builds the shared DNS,
 * the logging interceptor and the second client passed to FirstPartySslFallbackInterceptor. Both
 * clients share the DNS, the timeouts, the host-rewriting interceptor and the logging interceptor,
 * and neither follows redirects.
 */
package com.vellevik.lib_base.network

import com.vellevik.lib_base.logging.AppLogInterceptor
import converter.GsonConverters
import interceptor.RequestHeaderInterceptor
import interceptor.SessionInterceptor
import okhttp3.EventListener
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import java.util.concurrent.TimeUnit

object NetWorkHttpManager {

    private const val BASE_URL = "https://api.service.example"
    private const val TAG = "okhttp"

    // Logging stays switched off; the logger discards every message
    private val httpLoggingInterceptor by lazy {
        // At Level.NONE the interceptor just proceeds with the request, so the empty logger lambda
        // is never reached.
        HttpLoggingInterceptor { _ -> }.apply {
            level = HttpLoggingInterceptor.Level.NONE
        }
    }

    // The app's services name their hosts in full; with the host setting on, each request goes to
    // its origin instead, with its own path.
    private val hostSettingInterceptor = Interceptor { chain ->
        val request = chain.request()
        // The full URL string is rewritten, and this interceptor is added first in both clients,
        // so every later interceptor sees the rewritten URL.
        chain.proceed(request.newBuilder().url(NetworkHostSetting.url(request.url.toString())).build())
    }

    /**
     * Lazy and shared, so both clients resolve hosts through one Dns instance, created when the
     * first client is built.
     */
    private val firstPartyDns by lazy {
        FirstPartyNetworkPolicy.createDns()
    }

    // Fallback client that accepts any certificate and host name
    private val sslCompatibilityClient by lazy {
        OkHttpClient.Builder()
            .dns(firstPartyDns)
            .sslSocketFactory(
                InsecureSslCompatibility.INSTANCE.socketFactory,
                InsecureSslCompatibility.INSTANCE.trustManager
            )
            .hostnameVerifier { _, _ -> true }
            .callTimeout(CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(READ_WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(READ_WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .followRedirects(false)
            .eventListenerFactory { EventListener.NONE }
            .addInterceptor(hostSettingInterceptor)
            .addInterceptor(NetworkRequestContextInterceptor())
            .addInterceptor(SessionInterceptor())
            .addInterceptor(httpLoggingInterceptor)
            .build()
    }

    /**
     * OkHttpClient实例
     */
    private val mOkHttpClient: OkHttpClient by lazy {
        // Interceptors run in the order added, so the fallback interceptor gets a request already
        // rewritten, given its context and given its headers, while SessionInterceptor and logging
        // run only when it proceeds down this chain.
        OkHttpClient.Builder()
            .dns(firstPartyDns)
            .callTimeout(CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(READ_WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(READ_WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .followRedirects(false)
            .eventListenerFactory { EventListener.NONE }
            .addInterceptor(hostSettingInterceptor)
            .addInterceptor(NetworkRequestContextInterceptor())
            .addInterceptor(RequestHeaderInterceptor())
            .addInterceptor(AppLogInterceptor())
            .addInterceptor(
                FirstPartySslFallbackInterceptor(
                    fallbackClient = sslCompatibilityClient,
                    reporter = NetworkRecoveryTelemetry
                )
            )
            .addInterceptor(SessionInterceptor())
            .addInterceptor(httpLoggingInterceptor)
            .build()
    }

    /**
     * Retrofit实例
     */
    private val mRetrofit: Retrofit by lazy {
        // The base URL also goes through NetworkHostSetting.url, so relative service paths resolve
        // against the host the setting picks.
        Retrofit.Builder().client(mOkHttpClient)
            .baseUrl(NetworkHostSetting.url(BASE_URL))
            .addConverterFactory(GsonConverters.create())
            .build()
    }

    /**
     * 创建Retrofit ApiService
     */
    fun <T> create(apiService: Class<T>): T {
        // Each call returns a new proxy. Because lazy is synchronized by default, concurrent first
        // calls still build the Retrofit and clients only once.
        return mRetrofit.create(apiService)
    }

    /**
     * The call timeout caps the whole call, retries included, while the others apply per step. For
     * example, a 10-second connect plus a 20-second read already reaches the 30-second limit.
     */
    private const val CALL_TIMEOUT_SECONDS = 30L
    private const val CONNECT_TIMEOUT_SECONDS = 10L
    private const val READ_WRITE_TIMEOUT_SECONDS = 20L
}
