/*
 * Drives the native home screen's UI state. It first fills the state from local caches, reading
 * them in parallel on the IO dispatcher. At the same time it listens for scan results to settle
 * the room build id. The build id comes from a scanned room id, or falls back to the intent id
 * when the scan yields nothing. Each time the id is set, checkReadyToLoadPage decides whether the
 * first data load may start. A 3-second timer warns the user if no id has arrived by then. The
 * skin observer and pkManager are wired to the same viewModelScope, so all of this work is
 * cancelled together when the ViewModel is cleared.
 */
package com.norvovia.viewmodel

import android.widget.Toast
import androidx.lifecycle.viewModelScope
import com.vellevik.lib_base.base.mvi.BaseMviViewModel
import com.vellevik.lib_base.utils.LogUtils
import com.norvovia.bean.FollowInfoBean
import com.norvovia.bean.InuseTemplateBean
import com.norvovia.bean.LiveRoomInfoBean
import com.norvovia.bean.NativeUserInfoBean
import com.norvovia.bean.SiteInfoModuleBean
import com.norvovia.bean.TempJsonBean
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@HiltViewModel
class NativeHomeViewModel @Inject constructor(
    private val nativeHomeRepository: NativeHomeRepository,
    private val mediaScanService: MediaScanService,
    private val pkManager: PkManager,
    private val chatResManager: VZChatResManager,
    private val innerSkinPreHelper: InnerSkinPreferenceHelper,
) : BaseMviViewModel<LiveInfoUiState, ScanIntent, SettingsIntent>() {

    /**
     * Keeps the Job returned by observeScanResult. It is assigned only here in init.
     */
    private var observeScanResultJob: Job? = null
    private var isPageLoaded = false // 标记页面是否已加载，避免重复加载

    init {
        // 不在init中立即加载，等待buildId最终确定
        viewModelScope.launch { preloadCacheIfExists() }
        // Both branches that set _buildId go on to call checkReadyToLoadPage, so a page load can
        // only begin after an id exists. The None branch does nothing when intentBuildId is blank,
        // which leaves _buildId null and lets the 3-second toast fire.
        observeScanResultJob = mediaScanService.observeScanResult(context, viewModelScope) { scanResult ->
            when (scanResult) {
                is ScanResultType.Url -> {
                }
                is ScanResultType.RoomId -> {
                    _buildId.value = scanResult.roomId
                    checkReadyToLoadPage()
                }
                is ScanResultType.None -> {
                    // 使用id参数
                    if (intentBuildId.isNotBlank()) {
                        _buildId.value = intentBuildId
                        checkReadyToLoadPage()
                    }
                }
            }
        }

        // This check runs once, 3000 ms after construction, and does not retry. If the id arrives
        // at 3001 ms, the toast has already been shown.
        viewModelScope.launch {
            delay(3000)
            if (_buildId.value == null) {
                Toast.makeText(context, "房间ID未读取到", Toast.LENGTH_SHORT).show()
            }
        }
        // 启动观察首页模板类型的皮肤包
        startObserveHomeTypeSkin()
        // 初始化 viewModelScope
        pkManager.setViewModelScope(viewModelScope)
    }

    private fun startObserveHomeTypeSkin() {
        viewModelScope.launch {
            chatResManager.observeHomeTypeSkin().collectLatest { skinModel ->
            }
        }
    }

    /**
     * Requires a cached template, since it is the only cache read whose absence stops the update.
     * A missing site info, room info, follow info or user info still passes through as null.
     */
    suspend fun preloadCacheIfExists() {
        withContext(Dispatchers.IO) {
            val startTime = System.currentTimeMillis()

            // 读取 roomId，并行启动所有缓存读取
            val buildId = readRoomId()
            // Every read starts before any await, so the total wait is roughly that of the slowest
            // read, not the sum of all of them.
            val cachedTemplateDeferred         = async { nativeHomeRepository.getCachedHomeTypeStyle() }
            val cachedTempJsonListDeferred     = async { nativeHomeRepository.getCachedHomeTypeStyleList() }
            val cachedSiteInfoDeferred         = async { nativeHomeRepository.getCachedSiteInfoModule() }
            // readRoomId must run before this line because the cached live-room info is keyed by
            // the id it returns.
            val cachedLiveRoomInfoDeferred     = async { nativeHomeRepository.getCachedLiveRoomInfo(buildId) }
            val cachedThemeColorDeferred       = async { nativeHomeRepository.getCachedThemeColor() }
            val cachedVersionNameDeferred      = async { nativeHomeRepository.getCachedServerVersion() }
            val cachedFollowInfoDeferred       = async { nativeHomeRepository.getCachedFollowInfo() }
            val cachedStoreIsProtectedDeferred = async { nativeHomeRepository.storeIsProtect() }
            val cachedUserInfoDeferred         = async { nativeHomeRepository.getCachedNativeUserInfo() }

            // 依次等待各缓存结果
            val template = cachedTemplateDeferred.await() ?: run {
                // 没有模板缓存：直接返回，骨架屏保持显示。
                LogUtils.log("========preloadCacheIfExists: \u65e0\u7f13\u5b58\uff0c\u9aa8\u67b6\u5c4f\u6301\u7eed\u663e\u793a")
                // The early return still waits for the other async reads to finish, because
                // withContext does not complete until its children do.
                return@withContext
            }
            val siteInfo      = cachedSiteInfoDeferred.await()
            val liveRoomInfo  = cachedLiveRoomInfoDeferred.await()
            val themeColor    = cachedThemeColorDeferred.await()
            val serverVersion = cachedVersionNameDeferred.await()
            val followInfo    = cachedFollowInfoDeferred.await()
            val isProtected   = cachedStoreIsProtectedDeferred.await()
            val nativeUserInfo = cachedUserInfoDeferred.await()

            val afterReadCache = System.currentTimeMillis()
            LogUtils.log("========preloadCacheIfExists \u7b2c1\u6b65(\u8bfb\u53d6\u7f13\u5b58)\u8017\u65f6: ${afterReadCache - startTime}ms")

            // 解析模板 JSON
            val initialTemplates = template.tempJson?.let { parseTempJson(it) } ?: emptyList()
            val tabsHomeType = cachedTempJsonListDeferred.await()
            // The tab list replaces the template's own list only if it is non-blank and parses to
            // at least one item. Otherwise the initial list is kept.
            var finalTemplates = if (!tabsHomeType.isNullOrBlank()) {
                val parsed = parseTempJson(tabsHomeType)
                if (parsed.isEmpty()) initialTemplates else parsed

            } else initialTemplates
            // 初始模板中没有类型 "50" 时，从最终列表中移除该类型
            if (initialTemplates.none { it.type == "50" }) {
                // For example, if the initial types are "10" and "20" and the tab list holds "10"
                // and "50", the final list is just "10". Type "50" survives only if the initial
                // list has it.
                finalTemplates = finalTemplates.filter { it.type != "50" }
            }
            LogUtils.log("========preloadCacheIfExists \u7b2c2\u6b65(parseTempJson)\u8017\u65f6: ${System.currentTimeMillis() - afterReadCache}ms")

            val inuseTemplate = template
            // 更新 UI 状态
            updateState {
                // Marks the page as loaded and initializing straight from cache. The buildId
                // stored here is the one from readRoomId, not the scan result. A null or blank
                // background colour falls back to "#f8f9fa", and null numeric background fields
                // fall back to 0.
                copy(
                    title = inuseTemplate.title ?: "",
                    isLoadedData = true,
                    isInitializing = true,
                    isInitializingControlState = true,
                    inuseTemplate = inuseTemplate,
                    templateItems = finalTemplates,
                    siteInfo = siteInfo,
                    liveRoomInfo = liveRoomInfo,
                    themeColor = themeColor,
                    serverVersion = serverVersion,
                    followInfo = followInfo,
                    isFocus = nativeUserInfo?.isFocus ?: false,
                    isProtect = isProtected,
                    nativeUserInfo = nativeUserInfo,
                    buildId = buildId,
                    pageBgType = inuseTemplate.pageBgType ?: 0,
                    pageBgColor = inuseTemplate.pageBgColor?.takeIf { it.isNotBlank() } ?: "#f8f9fa",
                    pageBgImage = inuseTemplate.pageBgImage ?: "",
                    pageBgShowType = inuseTemplate.pageBgShowType ?: 0
                )
            }
            LogUtils.log("========preloadCacheIfExists \u603b\u8017\u65f6: ${System.currentTimeMillis() - startTime}ms")
        }
    }

    /**
     * 检查是否可以加载页面（buildId和sn都已就绪）
     */
    private fun checkReadyToLoadPage() {
        // Every condition must hold at once. Any of the following blocks the load: a load already
        // in progress, a cache being present, the scan button being shown, the user being logged
        // in, or the network not yet initialized.
        val currentState = state.value
        if (currentState.buildId            != null &&
            appRepository.sn            != null &&
            !currentState.isLoadingHasLoading &&
            !hasCache &&
            !currentState.showScanButton &&
            !currentState.isLogined &&
            currentState.isNetworkInitialized
        ) {
            loadInitData()
            // Set only after loadInitData has been called.
            isPageLoaded = true
        }
    }
}
