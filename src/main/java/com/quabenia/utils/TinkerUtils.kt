/*
 * Checks a remote service for a newer Tinker patch, downloads it, hands it to Tinker to install,
 * and loads native libraries from either the installed APK or the applied patch. A loop started in
 * the object initializer calls checkUpdate at random 3-to-8-minute intervals while the shared
 * progress state is idle. checkUpdate moves that state through checking, downloading and
 * installing, and resets it on its early exits and failures. A flag in private preferences records
 * a finished install; it stops the loop and further checks, and on the next process start it
 * triggers a load report and is cleared. The HTTP client, the preferences and the log receiver are
 * each created lazily, once per process.
 */
package com.quabenia.utils

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Build
import androidx.core.content.ContextCompat
import com.tencent.tinker.lib.tinker.Tinker
import com.tencent.tinker.lib.tinker.TinkerApplicationHelper
import com.tencent.tinker.lib.tinker.TinkerInstaller
import com.tencent.tinker.loader.shareutil.SharePatchFileUtil
import com.quabenia.TinkerAPPLike
import com.quabenia.broadcast_receiver.TinkerLogBroadcastReceiver
import com.vellevik.lib_base.base.AppContextHolder2
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.bean.TinkerUpdateInfo
import com.norvovia.uploadtool.LogUploadInfoUtils
import java.io.File
import java.io.FileOutputStream
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody

object TinkerUtils {

    const val TAG = "UtilsTinker===>"
    const val BUFFER_SIZE = 32 * 1024 // 32KB
    /**
     * Holds the last launched check job; checkUpdate returns without launching another while this
     * job is still active.
     */
    var checkUpdateJob: Job? = null
    const val DEBUG_ENABLED = false
    /**
     * Must equal the baseVersion reported by the update info, otherwise the offered patch is
     * ignored.
     */
    const val TINKER_ID = "26.11.19.154009"
    /**
     * Compared with the offered patchVersion: an equal string, or one whose parsed time is not
     * later than this one, means no update.
     */
    const val PATCH_VERSION = "26.11.19.154009"

    /**
     * Evaluated only through getLogReceiverIntent, so the receiver is registered after the first
     * completed download in the process rather than at startup, and only once.
     */
    private val logReceiverIntentLazy: Lazy<Intent?> = lazy {
        createLogReceiverIntent()
    }
    private val preferencesLazy: Lazy<SharedPreferences> = lazy {
        createPreferences()
    }
    private val httpClientLazy: Lazy<OkHttpClient> = lazy {
        createHttpClient()
    }

    /**
     * Each of the connect, read and write timeouts is 10 seconds, so a stalled read during a
     * download ends with an exception that downloadPatch catches.
     */
    private fun createHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .connectTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    private fun createPreferences(): SharedPreferences {
        // Holds the isInstallComplete flag; the file survives restarts, which is how the next
        // process sees a completed install.
        return AppContextHolder2.getContext().getSharedPreferences("TINKER_START", Context.MODE_PRIVATE)
    }

    private fun createLogReceiverIntent(): Intent? {
        val dynamicFilter = IntentFilter("com.quabenia.broadcast_receiver.TINKER_LOG")
        // Returns the current sticky broadcast that matches the filter, or null when there is
        // none; the receiver stays registered on the application context for the life of the
        // process.
        val logReceiverIntent: Intent? = ContextCompat.registerReceiver(
            AppContextHolder2.getContext(),
            TinkerLogBroadcastReceiver(),
            dynamicFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        return logReceiverIntent
    }

    /**
     * Runs once, on first access to this object.
     */
    init {
        val tinkerInfo = TinkerInfoBuilder.build()
        LogUtils.info(TAG, "Tinker = $tinkerInfo")
        // A set flag here means an earlier process finished an install, so this start is reported
        // as the patch load, and the flag is cleared so the report is not repeated.
        if (isInstallComplete()) {
            LogUploadInfoUtils.uploadInfo(
                7202,
                "0",
                0L,
                "&event=load&\nmsg=启动加载补丁\n&Tinker=$tinkerInfo"
            )
            setInstallComplete(false)
        }
        // 在Unconfined调度器启动协程
        CoroutineScope(Dispatchers.Unconfined).launch {
            if (isInstallComplete()) {
                return@launch
            }
            // 延迟3~8分钟
            delay(Random.nextLong(3 * 60 * 1000L, 8 * 60 * 1000L))
            // Loops until a check leads to a completed install; while another stage is in
            // progress, checks are skipped rather than queued.
            while (true) {
                //待机状态才会检查
                if (TinkerProgressManager.progressState.value.currentState == TinkerProgressIdle) {
                    LogUtils.info(TAG, "checkUpdate 随机检查热更新包~")
                    // Passes zero so the random wait above is the only delay before the request.
                    checkUpdate(0L)
                }
                // Tested after each check, so the loop ends once the flag has been set.
                if (isInstallComplete()) {
                    break
                }
                // 延迟3~8分钟再检查一次
                delay(Random.nextLong(3 * 60 * 1000L, 8 * 60 * 1000L))
            }
        }
    }

    /**
     * 解析版本号对应的时间戳，解析失败返回 0
     */
    fun parseVersionTime(version: String): Long {
        // 先尝试补丁包日期格式
        val timeMs = runCatching {
            // A version with only the date part lacks the time fields and throws here, so it
            // yields 0 and falls through to the shorter format, which parses it as midnight of
            // that day.
            SimpleDateFormat("yy.MM.dd.HHmmss", Locale.CHINA).parse(version)?.time ?: 0L
        }.getOrDefault(0L) // 捕获所有解析异常，返回默认值
        // 0 doubles as the failure value, so a parse that lands exactly on the epoch is also
        // treated as failed.
        if (timeMs > 0L) {
            return timeMs
        }
        // 补丁日期格式解析失败，尝试基础版本日期格式
        return runCatching {
            // If both formats fail the caller receives 0, and checkUpdate compares that like any
            // other time.
            SimpleDateFormat("yy.MM.dd", Locale.CHINA).parse(version)?.time ?: 0L
        }.getOrDefault(0L) // 捕获所有解析异常，返回默认值
    }

    // 标记安装是否完成
    fun setInstallComplete(isComplete: Boolean) {
        val preferences: SharedPreferences = getPreferences()
        val editor = preferences.edit()
        editor.putBoolean("isInstallComplete", isComplete)
        // apply writes to disk asynchronously, but isInstallComplete sees the new in-memory value
        // at once.
        editor.apply()
    }

    /**
     * @param delayTime 延时；毫秒
     */
    fun checkUpdate(delayTime: Long = 5000L) {
        val progress = TinkerProgressManager.progressState.value.currentState
        LogUtils.info(
            TAG,
            "TINKER_ID = $TINKER_ID " +
                    ",PATCH_VERSION = $PATCH_VERSION " +
                    "TinkerProgress = ${progress?.javaClass?.simpleName}"
        )
        // Any stage other than idle means a check, download or install is underway, so the call is
        // dropped without touching the state.
        if (TinkerProgressManager.progressState.value.currentState != TinkerProgressIdle) {
            return
        }
        if (VzanSPUtils.isAuditVersion || isInstallComplete()) {
            //过审版本不检查热更新；
            //安装完成也不检查
            TinkerProgressManager.resetProgress()
            return
        }
        // A null job gives null here, which is treated like an inactive job.
        val isActive = checkUpdateJob?.isActive
        LogUtils.info(TAG, "isActive = $isActive")
        if (isActive == true) {
            return
        }
        // 启动检查更新任务
        checkUpdateJob = CoroutineScope(Dispatchers.IO).launch {
            runCatching {
                // Set before the delay, so a second caller during the wait sees a non-idle state
                // and returns early.
                TinkerProgressManager.updateProgress(TinkerProgressChecking)
                if (delayTime > 0L) {
                    delay(delayTime)
                }
                val patchInfo = getUpdateInfo()
                if (patchInfo == null) {
                    TinkerProgressManager.resetProgress()
                    return@launch
                }
                val baseVersion = patchInfo.baseVersion?.trim()
                val newPatchVersion = patchInfo.patchVersion?.trim()
                val patchFileUrl = patchInfo.patchFileUrl
                LogUtils.info(TAG, "baseVersion = $baseVersion ,newPatchVersion = $newPatchVersion ,patchFileUrl = $patchFileUrl")
                if (patchFileUrl.isNullOrBlank()) {
                    TinkerProgressManager.resetProgress()
                    return@launch
                }
                // The patch must be built for exactly this base; a blank or different base is
                // rejected.
                if (baseVersion.isNullOrBlank() || baseVersion != TINKER_ID) {
                    TinkerProgressManager.resetProgress()
                    return@launch
                }
                if (newPatchVersion.isNullOrBlank() || newPatchVersion == PATCH_VERSION) {
                    TinkerProgressManager.resetProgress()
                    return@launch
                }
                // Example: an offered version that cannot be parsed becomes 0, which is never
                // later than a current time of 0 or more, so it never triggers a download.
                val newPatchVersionTime = TinkerUtils.parseVersionTime(newPatchVersion)
                val currentPatchVersionTime = TinkerUtils.parseVersionTime(PATCH_VERSION)
                if (newPatchVersionTime <= currentPatchVersionTime) {
                    // 当前基版本就是最新的，不需要更新
                    TinkerProgressManager.resetProgress()
                    return@launch
                }
                // 需要更新，开始下载补丁包
                TinkerProgressManager.updateProgress(TinkerProgressDownloading)
                // 文件名称：基础版本_补丁版本
                val fileName = "${baseVersion}_${newPatchVersion}"
                // The file is named base_patch, so each offered version gets its own .tmp and .apk
                // pair in the tinker directory.
                val patchFile = downloadPatch(patchFileUrl, fileName)
                LogUtils.info(TAG, "apkFile = ${patchFile?.absolutePath} exists = ${patchFile?.exists()}")
                // A null file covers empty arguments, HTTP failures, exhausted retries and
                // exceptions inside downloadPatch.
                if (patchFile == null || !patchFile.exists()) {
                    TinkerProgressManager.resetProgress()
                    return@launch
                }
                // 注册补丁日志广播接收器
                getLogReceiverIntent()
                val decimalFormat = DecimalFormat("0.00")
                // Integer division drops the remainder before formatting, so 1536 bytes becomes 1
                // and is reported as 1.00kb.
                val length = patchFile.length() / 1024
                LogUploadInfoUtils.uploadInfo(
                    7200,
                    "0",
                    0L,
                    "&event=download\n" +
                            "&msg=补丁下载完成，开始安装...\n" +
                            "&url=$patchFileUrl\n" +
                            "&size=${decimalFormat.format(length)}kb\n" +
                            "&newPatchVersion=$newPatchVersion\n" +
                            "Tinker=${TinkerInfoBuilder.build()}"
                )
                // Reached with the progress at downloading; installPatch moves it to installing.
                installPatch(patchFile.absolutePath)
            }.onFailure { error ->
                TinkerProgressManager.resetProgress()
                LogUtils.error(TAG, "error = ${error.message}")
            }
        }
    }

    // 下载热更包
    suspend fun downloadPatch(
        url: String,
        fileName: String,
        maxRetry: Int = 5
    ): File? = withContext(Dispatchers.IO) {

        LogUtils.info(TAG, "url = $url ,fileName = $fileName")

        // 空参数校验，避免无效请求
        if (url.isEmpty() || fileName.isEmpty()) {
            return@withContext null
        }

        // maxRetry 为负数时使用默认值
        val safeMaxRetry = if (maxRetry >= 0) maxRetry else 5
        // Counts failed attempts; the do-while makes the first attempt unconditional, so maxRetry
        // 0 still downloads once, and the default 5 allows five attempts, each followed by a 5
        // second wait when it fails.
        var retryCount = 0 // 当前重试次数
        // Kept outside the loop so onFailure can close the body of the attempt that threw.
        var openResponse: ResponseBody? = null

        runCatching {
            // 至少下载一次，未完成则按次数重试
            do {
                // 响应体为空则直接返回
                val response = fetchResponseBody(url) ?: return@withContext null
                openResponse = response
                // 提前获取文件总大小
                val totalSize = response.contentLength()
                LogUtils.info(TAG, "contentLength = ${totalSize}")
                // 临时保存文件
                val tempFile = File(getTinkerDir(), "$fileName.tmp")
                // 目标保存文件
                val patchFile = File(getTinkerDir(), "$fileName.apk")
                // Both files are deleted and recreated on every attempt, so a retry starts from
                // zero bytes rather than resuming.
                if (tempFile.exists()) {
                    tempFile.delete()
                }
                if (patchFile.exists()) {
                    patchFile.delete()
                }
                // 创建文件失败则直接返回
                if (!tempFile.createNewFile()) {
                    response.close()
                    return@withContext null
                }
                // The empty .apk created here is replaced by the rename, or by the overwriting
                // copy, after a complete download.
                if (!patchFile.createNewFile()) {
                    response.close()
                    return@withContext null
                }
                LogUtils.info(TAG, "contentLength = ${totalSize}")
                response.byteStream().use { inputStream ->
                    FileOutputStream(tempFile).use { outputStream ->
                        // 32KB 缓冲区
                        val buffer = ByteArray(BUFFER_SIZE)
                        var progress = 0L // 当前下载进度
                        var read: Int
                        // Stops early when the coroutine is cancelled; a partial file then fails
                        // the completion test below.
                        while (this@withContext.isActive) {
                            read = inputStream.read(buffer)
                            // read returns -1 at the end of the stream; 0 is treated as the end
                            // too.
                            if (read <= 0) {
                                break
                            }
                            progress += read
                            LogUtils.info(TAG, "文件大小：${totalSize} ,当前进度：${progress}")
                            outputStream.write(buffer, 0, read)
                        }
                        LogUtils.info(TAG, "文件大小：${totalSize} ,最终进度：${progress}")
                        // 下载完成后重命名
                        if (progress == totalSize || (totalSize == -1L && progress > 0L && this@withContext.isActive)) {
                            // 下载完成后，重命名临时文件为最终文件（覆盖）
                            val rename = tempFile.renameTo(patchFile)
                            // If the rename fails, the bytes are copied over the target instead,
                            // and the temp file is deleted only once the copy exists.
                            if (!rename) {
                                val cache = tempFile.copyTo(patchFile, overwrite = true)
                                if (cache.exists()) {
                                    tempFile.delete()
                                }
                            }
                            // Leaves withContext directly from inside the use blocks, which still
                            // close both streams.
                            return@withContext patchFile // 成功则提前返回
                        }
                    }
                }
                // 未成功，准备下一次重试
                retryCount++
                // 重试间隔
                delay(5000L)
            } while (retryCount < safeMaxRetry)
        }.onFailure { error ->
            openResponse?.close()
            // Any exception, such as a network or file error, ends all remaining attempts, and the
            // function then returns null below.
            LogUtils.error(TAG, "onFailure = ${error.message}")
        }
        // Also reached when every attempt finished incomplete.
        return@withContext null
    }

    fun getTinkerDir(): File? {
        return runCatching {
            // Lives under the external cache directory; the result of mkdirs is not checked, so a
            // missing directory shows up later as a file-creation error in downloadPatch.
            val tinkerDir = File(AppContextHolder2.getContext().getExternalCacheDir(), "tinker")
            if (!tinkerDir.exists()) {
                tinkerDir.mkdirs()
            }
            tinkerDir
        }.getOrNull()
    }

    // 查找补丁包中的目标 so 文件
    fun findPatchSoFile(libName: String): File? {
        try {
            // Turns the current patch version recorded by Tinker into its version directory name,
            // which is then matched as a substring of the subdirectory names below.
            val version = SharePatchFileUtil.getPatchVersionDirectory(
                TinkerApplicationHelper.getCurrentVersion(TinkerAPPLike.getApplicationLike())
            )
            LogUtils.info(TAG, "patchDir: $version")
            // 获取 Tinker 补丁目录
            val tinkerPatchDir = Tinker.with(AppContextHolder2.getContext()).patchDirectory
            // 校验补丁目录是否存在（无补丁则返回 null）
            if (tinkerPatchDir != null && tinkerPatchDir.exists()) {
                // Returns the first file named lib<name>.so found anywhere beneath a matching
                // subdirectory, in listing and walk order.
                tinkerPatchDir.listFiles()?.let {
                    it.forEach { file ->
                        if (file.isDirectory) {
                            if (file.name.contains(version.toString())) {
                                file.walkTopDown().forEach { txtFile ->
                                    // 遍历该子目录下的所有文件
                                    if (txtFile.name == "lib${libName}.so") {
                                        return txtFile
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (error: Exception) {
            // Any exception is logged and becomes a null result, which loadLibrary treats as no
            // patch library.
            LogUtils.error(TAG, "findPatchSoFile failed: ${error.message}")
        }
        return null
    }

    /**
     * 请求指定地址并返回响应体
     *
     * @param additionalHeaders 额外的请求头参数（可选）
     */
    fun fetchResponseBody(
        url: String,
        additionalHeaders: Map<String, String>? = null
    ): ResponseBody? {
        // 禁用压缩，避免服务器返回压缩响应
        val httpClient = getHttpClient()
        // The caller owns the returned body and must close it; a non-success response is closed
        // here and reported as null.
        val requestBuilder = Request.Builder()
            .url(url)
            .addHeader("Accept-Encoding", "identity")
        // 添加额外的请求头
        additionalHeaders?.forEach { (key, value) ->
            requestBuilder.addHeader(key, value)
        }
        // execute blocks the calling thread and throws on network errors; downloadPatch calls this
        // on the IO dispatcher inside runCatching.
        val response = httpClient.newCall(requestBuilder.build()).execute()
        if (!response.isSuccessful) {
            response.close()
            return null
        }
        return response.body
    }

    /**
     * 检查安装是否完成
     */
    fun isInstallComplete(): Boolean {
        // Defaults to false when the flag has never been written.
        return getPreferences().getBoolean("isInstallComplete", false)
    }

    fun getHttpClient(): OkHttpClient {
        return httpClientLazy.value
    }

    fun getPreferences(): SharedPreferences {
        return preferencesLazy.value
    }

    fun getLogReceiverIntent(): Intent? {
        return logReceiverIntentLazy.value
    }

    /**
     * 从更新接口获取最新的补丁包更新信息
     *
     * @param maxRetry 最大重试次数
     * @return 更新信息
     */
    suspend fun getUpdateInfo(
        maxRetry: Int = 2
    ): TinkerUpdateInfo? {
        // Moves the fetch onto the IO dispatcher; checkUpdate treats a null result as no update.
        return withContext(Dispatchers.IO) {
            fetchUpdateInfo(maxRetry)
        }
    }

    // 安装补丁
    fun installPatch(patchLocation: String) {
        LogUtils.info(TAG, "patchLocation = $patchLocation")
        // Only a failure of the call below returns the state to idle; after a successful hand-off
        // this method leaves it at installing.
        TinkerProgressManager.updateProgress(TinkerProgressInstalling)
        runCatching {
            TinkerInstaller.onReceiveUpgradePatch(
                AppContextHolder2.getContext(),
                patchLocation
            )
        }.onFailure { e ->
            TinkerProgressManager.updateProgress(TinkerProgressIdle)
            LogUtils.error(TAG, "patchLocation = $patchLocation , error =${e.message}")
        }
    }

    fun loadLibrary(libName: String): Boolean {
        // 获取设备主 ABI（第一个支持的 ABI 作为主 ABI）
        val deviceMainAbi = Build.SUPPORTED_ABIS.firstOrNull() ?: "arm64-v8a"
        LogUtils.info(TAG, "loadLibrary: $libName, device abi=$deviceMainAbi")
        return runCatching {
            // 查找基础包中的 so 文件（系统已经安装的）
            val baseSoFile = File(AppContextHolder2.getContext().applicationInfo.nativeLibraryDir, "lib${libName}.so")
            val baseSoExists = baseSoFile.exists()
            LogUtils.info(TAG, "Base so: ${baseSoFile.absolutePath}, exists=${baseSoExists}")
            // 查找补丁包中的 so 文件
            val patchSoFile: File? = findPatchSoFile(libName)
            val patchSoExists = patchSoFile?.exists() == true
            LogUtils.info(TAG, "Patch so: ${patchSoFile?.absolutePath}, exists=${patchSoExists}")
            // Chooses by presence first and then by modification time; when both exist with equal
            // times, the base copy wins.
            when {
                baseSoExists && patchSoExists -> {
                    // 两个文件都存在，比较修改时间，加载最新的
                    val baseSoLastModified = baseSoFile.lastModified()
                    val patchSoLastModified = patchSoFile.lastModified()
                    LogUtils.info(TAG, "Base time=$baseSoLastModified, Patch time=$patchSoLastModified")
                    if (patchSoLastModified > baseSoLastModified) {
                        // 补丁包的 so 更新
                        LogUtils.info(TAG, "Load patch so (newer): $libName")
                        // load takes an absolute path, while loadLibrary in the base branches
                        // resolves the name through the normal library search path.
                        System.load(patchSoFile.absolutePath)
                    } else {
                        // 基础包的 so 更新（或相同，优先基础包）
                        LogUtils.info(TAG, "Load base so (newer or same): $libName")
                        System.loadLibrary(libName)
                    }
                }
                patchSoExists -> {
                    // 只有补丁包的 so 存在
                    LogUtils.info(TAG, "Load patch so (only exists): $libName")
                    System.load(patchSoFile.absolutePath)
                }
                baseSoExists -> {
                    // 只有基础包的 so 存在
                    LogUtils.info(TAG, "Load base so (only exists): $libName")
                    System.loadLibrary(libName)
                }
                else -> {
                    // 两个文件都不存在
                    LogUtils.error(TAG, "Library $libName not found in base or patch")
                    // Because runCatching is inline, this returns false from loadLibrary itself
                    // and skips the true below.
                    return false
                }
            }
            // Any throwable from loading, such as an UnsatisfiedLinkError, is caught below and
            // turned into false.
            true
        }.onFailure { e ->
            LogUtils.error(TAG, "loadLibrary failed: ${e.message}")
        }.getOrDefault(false)
    }

}
