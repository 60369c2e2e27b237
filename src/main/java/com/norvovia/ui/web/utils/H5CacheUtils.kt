/*
 * Builds one shared H5CacheStorage in an "h5cache" folder under the external cache directory, or
 * the internal cache when there is none, and uses it to answer intercepted H5 requests. getStorage
 * creates the storage on first use with double-checked locking, and later calls reuse it.
 * interceptRequest sends static resources to StaticResourceCache. Other requests go to
 * ServerDataCacheUtils, but only when the switch helper reports server data enabled or required.
 * Both caches get lambdas instead of values, so they fetch the storage and read the enabled flag
 * at the time they need them.
 */
package com.norvovia.ui.web.utils

import android.content.Context
import android.system.Os
import com.vellevik.lib_base.base.AppContextHolder2
import kotlinx.coroutines.Deferred
import java.io.File

/**
 * H5 缓存拦截入口。
 */
object H5CacheUtils {
    private const val CACHE_DIR_NAME = "h5cache"

    @Volatile
    private var storage: H5CacheStorage? = null
    @Volatile
    var enabled: Boolean = true
    private val lock = Any()
    private val storageProvider: () -> H5CacheStorage = { getStorage(AppContextHolder2.getContext()) }
    /**
     * Being a lambda, this reads the current value of enabled on each call, so a change made after
     * interception began is still seen downstream.
     */
    private val enabledCheck: () -> Boolean = { enabled }

    private fun getStorage(context: Context): H5CacheStorage {
        val current = storage
        if (current != null) return current
        // The second null check inside the lock stops two threads that both saw null from each
        // creating a storage.
        return synchronized(lock) {
            storage ?: H5CacheStorage(
                root =
                    File(
                        context.externalCacheDir ?: context.cacheDir,
                        CACHE_DIR_NAME,
                    ),
                rename = { from: File, to: File ->
                    // 通过底层 rename 的原子性实现目录切换，避免静默回退导致问题不可见。
                    Os.rename(from.absolutePath, to.absolutePath)
                },
            ).also { storage = it }
        }
    }

    /**
     * Any exception from building or clearing the storage becomes false, so callers only ever
     * receive a success flag.
     */
    fun clearCache(context: Context): Boolean =
        runCatching {
            getStorage(context.applicationContext)
                .clearSandbox("主动清理")
        }.onFailure { e ->
            logError("清理h5cache失败", e)
        }
            .getOrDefault(false)

    fun setServerDataEnabled(enabled: Boolean) {
        ServerDataCacheUtils.setServerDataEnabled(enabled)
    }

    fun getStorageAsync(): Deferred<Boolean> = ServerDataCacheUtils.prepareAsync(storageProvider)

    fun isServerCacheReady(): Boolean = ServerDataCacheUtils.isReady()

    fun interceptRequest(
        request: H5ResourceRequest?,
        h5CacheServerDataSwitchHelper: H5CacheServerDataSwitchHelper,
    ): H5ResourceResponse? {
        // A disabled cache or a null request gives null, the same result as a request neither
        // cache handles.
        if (!enabled || request == null) return null
        return runCatching {
            // Static resources take priority; server-data interception is tried only when the
            // helper reports the switch on or the data required, and otherwise the result is null.
            if (StaticResourceCache.canHandle(request)) {
                StaticResourceCache.handle(
                    context = AppContextHolder2.getContext(),
                    request = request,
                    storageProvider = storageProvider,
                    enabledCheck = enabledCheck,
                )
            } else if (h5CacheServerDataSwitchHelper.isServerDataEnabled() ||
                h5CacheServerDataSwitchHelper.isServerDataRequired()
            ) {
                ServerDataCacheUtils.intercept(
                    request = request,
                    storageProvider = storageProvider,
                    enabledCheck = enabledCheck,
                    serverDataSwitchHelper = h5CacheServerDataSwitchHelper,
                )
            } else {
                null
            }
        }.onFailure {
            // A failure in either branch is caught and turned into null, so interception never
            // throws to its caller.
            logError("H5缓存拦截失败", it)
        }.getOrNull()
    }

    fun logError(
        msg: String,
        throwable: Throwable? = null,
    ) = Unit
}
