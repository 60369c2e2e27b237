/*
 * Sends log beans to a remote sink on a background IO scope, one submission at a time under a
 * single mutex. Each submission checks cancellation, privacy consent and that the uid still
 * matches the stored user id. It then resolves a sink config from memory, then from preferences
 * saved for the same uid, then from the network, and caches it. Finally it posts the bean as
 * URL-encoded JSON and returns failures as Result values.
 */
package com.norvovia.uploadtool

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.reflect.TypeToken
import com.vellevik.lib_base.base.AppContextHolder2
import com.vellevik.lib_base.logging.AppLogInterceptor
import com.vellevik.lib_base.utils.GsonUtils
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.api.AppManager
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.coroutineContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

object VZanSDKRecordsLogUtils {

    /**
     * The SupervisorJob keeps one failed launch from cancelling the other queued submissions.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Guards config, configUser and the preference writes, so a config fetched by one call is
     * reused by the calls waiting behind it.
     */
    private val mutex = Mutex()

    private const val TAG = "VZanRecordsLog ==>"

    /**
     * In-memory sink config, valid only for the uid held in configUser.
     */
    private var config: SinkConfigInfoUrlBean? = null
    private var configUser: String? = null

    private val sp: SharedPreferences by lazy {
        AppContextHolder2.getContext()
            .getSharedPreferences("APP_LOG_REPORTING", Context.MODE_PRIVATE)
    }

    /**
     * Fire-and-forget: cancellation is ignored silently and any other failure only writes a log
     * line.
     */
    fun doRecordsLog(tpId: String, uid: String, data: VZanSDKLogBean) {
        scope.launch {
            submitAwait(tpId, uid, data)
                .onFailure { e ->
                    if (e is CancellationException) return@launch
                    runCatching { LogUtils.log("ES 日志提交失败") }
                }
        }
    }

    /**
     * Despite its name, this does not block; it launches just like doRecordsLog.
     */
    fun doRecordsLogSync(tpId: String, uid: String, data: VZanSDKLogBean) {
        doRecordsLog(tpId, uid, data)
    }

    suspend fun submitAwait(
        tpId: String,
        uid: String,
        bean: VZanSDKLogBean
    ): Result<Unit> {

        return try {
            // withLock is inline, so each early return leaves submitAwait directly and the lock is
            // still released.
            mutex.withLock {

                // Cancellation, consent and uid are checked again after every suspension, because
                // the state may change while waiting.
                if (!coroutineContext.isActive) {
                    return Result.failure(CancellationException("日志上报已取消"))
                }

                if (!VzanSPUtils.getIsShowProtocol()) {
                    return Result.failure(IllegalStateException("尚未同意隐私协议"))
                }

                if (VzanSPUtils.getUserId() != uid) {
                    return Result.failure(IllegalStateException("账号已变化"))
                }

                // Reload the cached sink config from preferences when the user changes
                if (configUser != uid) {
                    configUser = uid
                    // Preferences hold one user's config; a different stored user or unparsable
                    // JSON gives null, which forces a fetch.
                    config = if (sp.getString("user", "") == uid) {
                        val json = sp.getString("data", "") ?: ""
                        try {
                            GsonUtils.getGson().fromJson<SinkConfigInfoUrlBean>(
                                json,
                                object : TypeToken<SinkConfigInfoUrlBean>() {}.type
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }
                    } else null
                }

                var cfg = config
                // For example, a cached config with both fields set and not expired is reused with
                // no network call.
                val needFetch =
                    cfg == null ||
                            cfg.ywSinkUrl.isNullOrBlank() ||
                            cfg.ywSinkMd5.isNullOrBlank() ||
                            cfg.isExpired()

                if (needFetch) {

                    val resp = AppManager.getSinkConfigInfo(
                        "https://live-api.example/v1/common/sink_config",
                        hashMapOf("topicId" to "0", "userId" to "0")
                    )

                    if (!coroutineContext.isActive)
                        return Result.failure(CancellationException("日志上报已取消"))

                    if (!resp.isSuccess) {
                        return Result.failure(IllegalStateException("获取 ES 上报地址失败"))
                    }

                    cfg = resp.dataBean

                    // A freshly fetched config is checked only for blank fields, not for expiry.
                    if (cfg == null ||
                        cfg.ywSinkUrl.isNullOrBlank() ||
                        cfg.ywSinkMd5.isNullOrBlank()
                    ) {
                        return Result.failure(IllegalStateException("ES 上报地址不可用"))
                    }

                    config = cfg

                    // apply() writes asynchronously, while the in-memory config is already updated
                    // above.
                    sp.edit().apply {
                        putString("user", uid)
                        putString("data", GsonUtils.toJson2(cfg))
                        apply()
                    }
                }

                if (VzanSPUtils.getUserId() != uid) {
                    return Result.failure(IllegalStateException("账号已变化"))
                }

                // cfg is non-null on every path that reaches here, but ywSinkUrl is a nullable
                // field, so it is checked again.
                val ywSinkUrl = cfg?.ywSinkUrl
                    ?: return Result.failure(IllegalStateException("ES 上报地址不可用"))

                // The URL is added to the interceptor's skip list on every submission, before the
                // post.
                AppLogInterceptor.addSkippedUrl(ywSinkUrl)

                val json = GsonUtils.toJson2(bean)
                // The JSON is URL-encoded and sent as text/plain, so a space becomes "+".
                val encoded = URLEncoder.encode(json, "UTF-8")

                if (!coroutineContext.isActive)
                    return Result.failure(CancellationException("日志上报已取消"))

                if (!VzanSPUtils.getIsShowProtocol())
                    return Result.failure(IllegalStateException("尚未同意隐私协议"))

                if (VzanSPUtils.getUserId() != uid)
                    return Result.failure(IllegalStateException("账号已变化"))

                encoded.toRequestBody("text/plain; charset=utf-8".toMediaType())
                    .let { body ->
                        AppManager.postUserTrackInfo(ywSinkUrl, body)
                    }

                Result.success(Unit)
            }
        } catch (e: CancellationException) {
            Result.failure(e)
        } catch (e: Exception) {
            runCatching {
                LogUtils.i(
                    TAG,
                    "eventType = ${bean.eventType} err = ${e.message}"
                )
            }
            Result.failure(e)
        }
    }
}
