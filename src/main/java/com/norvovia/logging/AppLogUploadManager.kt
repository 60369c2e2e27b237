/*
 * Runs manual uploads of the app log directory and publishes their progress through one StateFlow.
 * startUpload claims the running flag, gives the attempt a new id and launches
 * AppAnalytics.uploadNow on an IO coroutine with a transport built for that id. The private steps
 * (STS credentials fetched over OkHttp, the file put with the COS SDK, and state updates) are
 * exposed to the rest of the module through the internal call* wrappers. updateState and
 * consumeFailure act only when the attempt id matches the current state, so writes from an older
 * attempt are dropped. uploadLogs is a separate path that passes the same directory, a key and a
 * lazily built parameter map to AppAnalytics.upload.
 */
package com.norvovia.logging

import android.os.Build
import android.util.Log
import com.tencent.cos.xml.CosXmlServiceConfig
import com.tencent.cos.xml.CosXmlSimpleService
import com.tencent.cos.xml.exception.CosXmlClientException
import com.tencent.cos.xml.exception.CosXmlServiceException
import com.tencent.cos.xml.listener.CosXmlResultListener
import com.tencent.cos.xml.model.CosXmlRequest
import com.tencent.cos.xml.model.CosXmlResult
import com.tencent.cos.xml.model.`object`.PutObjectRequest
import com.tencent.qcloud.core.auth.SessionQCloudCredentials
import com.tencent.qcloud.core.task.RetryStrategy
import com.vellevik.lib_base.base.AppContextHolder2
import com.vellevik.lib_base.logging.AppAnalytics
import com.vellevik.lib_base.logging.AppLogCredentialRequest
import com.vellevik.lib_base.logging.AppLogCredentials
import com.vellevik.lib_base.logging.AppLogUploadFailure
import com.vellevik.lib_base.logging.LogUploader
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.utils.HttpParamsUtils
import com.norvovia.utils.LiveRoomsSwitchUtils
import java.io.File
import java.io.IOException
import java.net.Proxy
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response
import okio.Buffer

object AppLogUploadManager {
    const val LOG_TAG = "AppLogUpload"

    /**
     * SupervisorJob keeps one failed upload coroutine from cancelling the scope, so later attempts
     * can still launch on it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Guards against two concurrent manual uploads. It is set in startUpload and cleared only in
     * that launch's finally block.
     */
    private val running = AtomicBoolean(false)
    /**
     * Source of attempt ids. The first attempt gets 1, so the default State id of 0 never matches
     * a real attempt.
     */
    private val attemptCounter = AtomicLong()
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * A single client shared by every STS call, created on first use.
     */
    private val httpClient: OkHttpClient by lazy { buildHttpClient() }
    /**
     * A getter, so the directory is rebuilt from the app context on each access rather than
     * cached.
     */
    private val logDir: File get() = File(AppContextHolder2.getContext().filesDir, "app_log")

    /**
     * NO_PROXY ignores any configured proxy. callTimeout bounds the whole call, including reading
     * the body, while connectTimeout covers only the connection.
     */
    private fun buildHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .proxy(Proxy.NO_PROXY)
            .connectTimeout(10L, TimeUnit.SECONDS)
            .callTimeout(30L, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Returns the failure of the given attempt once and clears it from the state.
     */
    fun consumeFailure(attemptId: Long): String? {
        // Compare-and-set loop: if another writer changes the state between the read and the swap,
        // it rereads and tries again. The failure is therefore handed out at most once, and null
        // comes back once it is consumed or a newer attempt owns the state.
        while (true) {
            val current = _state.value
            if (current.attemptId != attemptId) {
                return null
            }
            val failure = current.failure ?: return null
            if (_state.compareAndSet(current, current.copy(failure = null))) {
                return failure
            }
        }
    }

    fun logStsResponse(attemptId: Long, label: String, body: String) {
        // Splits first by line, then into 300-character pieces, so each log line stays short. A
        // single 650-character line becomes parts 1/3, 2/3 and 3/3 of 300, 300 and 50 characters.
        val parts = body.lineSequence().flatMap { it.chunked(300).asSequence() }.toList()
        parts.forEachIndexed { index, part ->
            Log.d(LOG_TAG, "attempt=$attemptId stage=STS $label part=${index + 1}/${parts.size} $part")
        }
    }

    private suspend fun fetchStsCredentials(uid: String, body: String, attemptId: Long): AppLogCredentials {
        val params = HttpParamsUtils.getHttpParams(HashMap())
        val header = HttpParamsUtils.getHttpHeader()
        val request = AppLogCredentialRequest.buildUploadRequest(
            AppLogUploadSetting.stsUrl("https://logs.example/api/ajax/applogsts"),
            header,
            params,
            uid,
            body
        )
        val call = httpClient.newCall(request)
        // Bridges OkHttp's enqueue callback into a suspension. Cancelling the coroutine cancels
        // the HTTP call, and a network failure resumes with its IOException.
        val response = suspendCancellableCoroutine<Response> { continuation ->
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    continuation.resumeWithException(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    continuation.resume(response)
                }
            })
        }
        // use closes the response on every path, including the throws below.
        response.use { callResponse ->
            Log.i(LOG_TAG, "attempt=${attemptId} stage=STS HTTP ${callResponse.code}")
            // Read at most one byte past the limit so an oversized body can be detected.
            val bytes = try {
                val responseBody = requireNotNull(callResponse.body)
                val buffer = Buffer()
                val source = responseBody.source()
                // Each read asks only for the room left up to 65537 bytes, and the loop stops at
                // end of stream or once the limit is passed. A 65536-byte body is accepted, and a
                // 65537-byte body fails with RESPONSE_TOO_LARGE.
                while (buffer.size <= 65536L && source.read(buffer, 65537L - buffer.size) != -1L) {
                }
                if (buffer.size > 65536L) {
                    throw AppLogUploadFailure("STS", AppLogUploadFailure.Reason.RESPONSE_TOO_LARGE)
                }
                buffer.readByteArray()
            } catch (error: Exception) {
                // On a non-2xx response, any read error (the size check included) is reported as
                // an HTTP failure carrying the status, with the original error as the cause. On a
                // 2xx response the error propagates unchanged.
                if (!callResponse.isSuccessful) {
                    throw AppLogUploadFailure(
                        "STS",
                        AppLogUploadFailure.Reason.HTTP,
                        callResponse.code,
                        cause = error
                    )
                }
                throw error
            }
            val rawBody = bytes.toString(Charsets.UTF_8)
            // A non-2xx response whose body was read without error still fails here, with only the
            // status code.
            if (!callResponse.isSuccessful) {
                throw AppLogUploadFailure(
                    "STS",
                    AppLogUploadFailure.Reason.HTTP,
                    callResponse.code
                )
            }
            // Checked after the round trip: if the stored union id changed while the request was
            // in flight, the credentials are discarded with an IllegalStateException instead of
            // being returned.
            if (VzanSPUtils.getUnionId() != uid) {
                throw IllegalStateException("账号已变化")
            }
            return AppLogCredentials.parse(rawBody)
        }
    }

    /**
     * Values are read at call time. Nav-setting fields become an empty string when room info or
     * the field is null, and the two native flags map 1 to "true" and any other value to "false".
     */
    private fun buildReportParams(): Map<String, String> {
        val roomInfo = LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value
        val navSetting = roomInfo?.mNavSetting
        val unionId = VzanSPUtils.getUnionId()
        return mapOf(
            "uid" to unionId, "unionid" to unionId,
            "openid" to VzanSPUtils.getOpenId(),
            "EncryId" to VzanSPUtils.getEncryId(), "userId" to VzanSPUtils.getUserId(),
            "userName" to VzanSPUtils.getNickname(),
            "userPhone" to (VzanSPUtils.getPhone() ?: ""),
            "loggedIn" to VzanSPUtils.isLoggedIn().toString(),
            "zbId" to LiveRoomsSwitchUtils.getZBId(),
            "isNativeHome" to navSetting?.isNative?.let { (it == 1).toString() }.orEmpty(),
            "isNativeMine" to navSetting?.personalCenterIsNative?.let { (it == 1).toString() }.orEmpty(),
            "useNativePlayer" to VzanSPUtils.isUseNativePlayer().toString(),
            "openDecoration" to navSetting?.openDecoration?.toString().orEmpty(),
            "appVersion" to "26.11.19",
            "versionCode" to "261119",
            "patchVersion" to "26.11.19.154009",
            "tinkerId" to "26.11.19.154009",
            "packageName" to AppContextHolder2.getContext().packageName,
            "channel" to "sampleProd",
            "buildType" to "release",
            "platform" to "android",
            "brand" to (Build.BRAND ?: ""),
            "manufacturer" to (Build.MANUFACTURER ?: ""),
            "model" to (Build.MODEL ?: ""),
            "osVersion" to (Build.VERSION.RELEASE ?: ""),
            "sdkInt" to Build.VERSION.SDK_INT.toString()
        )
    }

    fun uploadLogs() {
        // Does nothing unless VzanSPUtils.getIsShowProtocol() returns true.
        if (!VzanSPUtils.getIsShowProtocol()) {
            return
        }
        // The trailing lambda is passed to AppAnalytics.upload, so buildReportParams runs only if
        // and when AppAnalytics invokes it, not during this call.
        AppAnalytics.upload(
            logDir,
            "team-2026-10",
            "-----BEGIN PUBLIC KEY-----\r\nMIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAooxnKIfdd9BkElXpgK8K\r\nK/vulAQlJkdvaPzheZqYcaTaCYBoPE8Cm6I1OgirJMv8/4RN0j0sXnMGf1biNs9i\r\nuRn7Gafb3iYeX5V7tlZ5zDDVG0jT+6rHFaGYqBDH1fpYT13/faJIdsCZZ0SIRGaf\r\nm6he0IzCgKr3p9VQrsED0rwIeurq4I1c6va/ATPjgZ7ht9AxFZRsimmgSAhPHCvY\r\nEkHqeh/uFWgsEyvJAnaVvZwdr4FVUL4t6RQf7TJifYoYTjvaKXiVaQSk2xuZXYio\r\ndIOna5kqMP3H1FX1aOM9KIevsKmB1BtPK0AFv7Brk6ZRNmyHvzUqHoZe66VF/prg\r\nzElFnW4M8XBKeOYGwNo2v6bm8K9TyJ7ks/dA1U0RmSoG9Alt9tTYAIuKJVtapkRw\r\nXJpwnsISaEfJQ2JwhHdy8i0vY7Z3hk3pbEwnwlgtqW9RwXKVZiATqRgeHA6U9xV7\r\npEwwjdwqtrlGAgH9WEZKcfxNVevIjG697OvY3SpDliK3AgMBAAE=\r\n-----END PUBLIC KEY-----\r\n"
        ) {
            buildReportParams()
        }
    }

    private suspend fun uploadToCos(file: File, credentials: AppLogCredentials, attemptId: Long) {
        // A fresh config and service are built for each upload, using the region from the
        // credentials. Retries fail fast, and domain switching and redirects are off.
        suspendCancellableCoroutine<Unit> { continuation ->
            val serviceConfig = CosXmlServiceConfig.Builder()
                .setRegion(credentials.region)
                .isHttps(true)
                .setDebuggable(false)
                .setVerifySSLEnable(true)
                .setRetryStrategy(RetryStrategy.FAIL_FAST)
                .setDomainSwitch(false)
                .setRedirectEnable(false)
                .setCustomizeNetworkClient(CosLoggingHttpClient())
                .builder()
            val service = CosXmlSimpleService(AppContextHolder2.getContext(), serviceConfig)
            val putRequest = PutObjectRequest(
                credentials.bucket,
                credentials.objectKey,
                file.absolutePath
            )
            // Session credentials carry their own start and expiry times, taken as given from the
            // STS response.
            putRequest.setCredential(
                SessionQCloudCredentials(
                    credentials.secretId,
                    credentials.secretKey,
                    credentials.token,
                    credentials.startTime,
                    credentials.expiredTime
                )
            )
            // Starting at -10 puts the first 0% callback in a different ten-percent bucket, so it
            // is reported. A sequence of 0, 5, 12 and 100 reports 0, skips 5, then reports 12 and
            // 100.
            var lastPercent = -10
            putRequest.setProgressListener { complete, target ->
                val percent =
                    if (target > 0) (complete * 100 / target).toInt().coerceIn(0, 100) else 0
                if (percent == 100 || percent / 10 != lastPercent / 10) {
                    lastPercent = percent
                    updateState(
                        attemptId, "COS",
                        "上传日志",
                        percent
                    )
                }
            }
            // Coroutine cancellation asks the service to cancel the put. Any error from that
            // cancel is logged, not thrown from the handler.
            continuation.invokeOnCancellation {
                try {
                    service.cancel(putRequest)
                } catch (throwable: Throwable) {
                    Log.w(LOG_TAG, "取消 COS 上传失败", throwable)
                }
            }
            service.putObjectAsync(putRequest, object : CosXmlResultListener {
                override fun onSuccess(request: CosXmlRequest?, result: CosXmlResult?) {
                    // Resumes only while the continuation is still active, so a callback arriving
                    // after cancellation does nothing.
                    if (continuation.isActive) {
                        continuation.resume(Unit)
                    }
                }

                override fun onFail(
                    request: CosXmlRequest?,
                    clientException: CosXmlClientException?,
                    serviceException: CosXmlServiceException?
                ) {
                    if (continuation.isActive) {
                        // COS_SERVICE is chosen whenever a service exception exists, otherwise
                        // COS_CLIENT. The cause prefers the client exception, and the status and
                        // codes are null for whichever exception is absent.
                        continuation.resumeWithException(
                            AppLogUploadFailure(
                                "COS",
                                if (serviceException != null) AppLogUploadFailure.Reason.COS_SERVICE else AppLogUploadFailure.Reason.COS_CLIENT,
                                httpStatus = serviceException?.statusCode,
                                serviceCode = serviceException?.errorCode,
                                clientCode = clientException?.errorCode,
                                cause = clientException ?: serviceException
                            )
                        )
                    }
                }
            })
        }
    }

    /**
     * Writes only while the state belongs to this attempt and is still running, so late progress
     * callbacks after DONE or FAILED are dropped.
     */
    private fun updateState(attemptId: Long, stage: String, message: String, progress: Int? = null) {
        val current = _state.value
        if (current.attemptId != attemptId || !current.running) {
            return
        }
        if (!_state.compareAndSet(current, State(
            running = true,
            message = message,
            progress = progress,
            attemptId = attemptId,
            stage = stage
        ))) {
            // A lost compare-and-set means another writer got in first. This update is skipped
            // without retrying or logging.
            return
        }
        // Only log progress of the same stage when it reaches a new ten-percent step.
        if (progress != null && current.stage == stage) {
            // The state is already stored, and only logging is skipped. Within one stage, a
            // previous 23 followed by 27 is not logged, while 30 is. A missing previous progress
            // counts as -10, so any first value logs.
            if (progress / 10 == (current.progress ?: -10) / 10) {
                return
            }
        }
        val progressSuffix = progress?.let { " progress=$it%" } ?: ""
        Log.i(LOG_TAG, "attempt=$attemptId stage=$stage $message$progressSuffix")
    }

    fun startUpload() {
        // A second call while an attempt is running is only logged. It does not queue another
        // upload.
        if (!running.compareAndSet(false, true)) {
            Log.i(LOG_TAG, "已有上传任务正在运行，本次点击忽略")
            return
        }
        val attemptId = attemptCounter.incrementAndGet()
        // Set directly rather than through compare-and-set, which replaces any unconsumed failure
        // left by the previous attempt.
        _state.value = State(
            running = true,
            message = "准备日志",
            attemptId = attemptId,
            stage = "PREPARE"
        )
        Log.i(LOG_TAG, "attempt=$attemptId stage=PREPARE 开始人工上传")
        scope.launch {
            try {
                // The transport carries this attempt id, so its state updates match the state set
                // above.
                AppAnalytics.uploadNow(logDir, transport(attemptId))
                _state.value = State(message = "上传成功", attemptId = attemptId, stage = "DONE")
            } catch (throwable: Throwable) {
                Log.w(LOG_TAG, "attempt=$attemptId stage=FAILED", throwable)
                // Falls back to toString when the exception has no message, so failure is never
                // null in the FAILED state. consumeFailure reads and clears it.
                _state.value = State(
                    attemptId = attemptId,
                    stage = "FAILED",
                    failure = throwable.message ?: throwable.toString()
                )
            } finally {
                // The flag is released only after the final state is written, so a newly started
                // attempt cannot be overwritten by this one's last write.
                running.set(false)
            }
        }
    }

    private fun transport(attemptId: Long): LogUploader {
        // The account and user name are read once here, not at each credential or upload call.
        return AppLogUploadManagerTransport(attemptId, VzanSPUtils.getUnionId(), VzanSPUtils.getNickname())
    }

    /**
     * These wrappers let other code in the same module drive the private steps while the steps
     * themselves stay private.
     */
    internal fun callUpdateState(attemptId: Long, stage: String, message: String, progress: Int? = null) =
        updateState(attemptId, stage, message, progress)

    internal suspend fun callFetchStsCredentials(uid: String, body: String, attemptId: Long): AppLogCredentials =
        fetchStsCredentials(uid, body, attemptId)

    internal suspend fun callUploadToCos(file: File, credentials: AppLogCredentials, attemptId: Long) =
        uploadToCos(file, credentials, attemptId)

    /**
     * The defaults describe the idle state with attempt id 0. running is true only while an
     * attempt is in flight, and failure is set only for FAILED.
     */
    data class State(
        val running: Boolean = false,
        val message: String = "上传日志",
        val progress: Int? = null,
        val attemptId: Long = 0L,
        val stage: String = "IDLE",
        val failure: String? = null
    )
}
