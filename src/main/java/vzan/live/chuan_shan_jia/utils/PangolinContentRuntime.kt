/*
 * Reaches the DJX widget factory and service through whichever source is active. Setting provider
 * switches every later call to it. awaitSdkReady suspends until the provider's initialize callback
 * reports a result. The getters delegate to the provider whenever one is set, even if it returns
 * null, and use DJXSdk only when provider is null.
 */
package vzan.live.chuan_shan_jia.utils

import android.app.Activity
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.IDJXService
import com.bytedance.sdk.djx.IDJXWidgetFactory
import com.bytedance.sdk.djx.model.DJXDramaDetailConfig
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 短剧内容运行时：已安装 provider 时由其提供 DJX 能力，否则回退到 [DJXSdk]。
 */
object PangolinContentRuntime {

    /** DJX 内容能力的提供者：初始化、组件工厂、服务与短剧详情配置。 */
    interface ContentRuntimeProvider {
        fun initialize(callback: (Boolean) -> Unit)
        fun factory(): IDJXWidgetFactory?
        fun service(): IDJXService?
        fun getDramaDetailConfig(activity: Activity): DJXDramaDetailConfig?
    }

    /**
     * Volatile makes a provider set on one thread visible to callers on other threads.
     */
    @Volatile
    var provider: ContentRuntimeProvider? = null

    suspend fun awaitSdkReady(): Boolean {
        // With no provider, readiness is reported as true at once, and no initialization is
        // started here.
        val currentProvider = provider ?: return true
        return suspendCancellableCoroutine { continuation ->
            currentProvider.initialize(object : (Boolean) -> Unit {
                override fun invoke(result: Boolean) {
                    // The callback may fire more than once, and a second resume throws. This check
                    // ignores any result that arrives after the first resume or after
                    // cancellation.
                    if (continuation.isActive) {
                        continuation.resume(result)
                    }
                }
            })
        }
    }

    fun getWidgetFactory(): IDJXWidgetFactory? {
        // A set provider's result is returned even when it is null. DJXSdk is not consulted as a
        // fallback.
        provider?.let { return it.factory() }
        return DJXSdk.factory()
    }

    fun getService(): IDJXService? {
        provider?.let { return it.service() }
        return DJXSdk.service()
    }
}
