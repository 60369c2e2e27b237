package com.quabenia.utils

import com.norvovia.api.AppManager
import com.norvovia.bean.TinkerUpdateInfo
import com.vellevik.lib_base.utils.LogUtils
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Where the hot-fix check stands: idle, checking, downloading or installing a patch.
 */
sealed class TinkerProgress

object TinkerProgressIdle : TinkerProgress()
object TinkerProgressChecking : TinkerProgress()
object TinkerProgressDownloading : TinkerProgress()
object TinkerProgressInstalling : TinkerProgress()

data class TinkerProgressState(val currentState: TinkerProgress = TinkerProgressIdle)

object TinkerProgressManager {
    private val state = MutableStateFlow(TinkerProgressState())
    val progressState: StateFlow<TinkerProgressState> = state.asStateFlow()

    fun updateProgress(progress: TinkerProgress) {
        state.value = TinkerProgressState(progress)
    }

    fun resetProgress() = updateProgress(TinkerProgressIdle)
}

/**
 * The build's Tinker id, patch version and whether a downloaded patch finished installing.
 */
object TinkerInfoBuilder {
    fun build(): String =
        "TINKER_ID=${TinkerUtils.TINKER_ID}&PATCH_VERSION=${TinkerUtils.PATCH_VERSION}&installComplete=${TinkerUtils.isInstallComplete()}"
}

/**
 * Asks the server for the latest patch, trying again up to maxRetry times 2 s apart; null when
 * every try fails.
 */
internal suspend fun fetchUpdateInfo(maxRetry: Int): TinkerUpdateInfo? {
    repeat(maxRetry.coerceAtLeast(0) + 1) { attempt ->
        val info = runCatching { AppManager.upgradeTinkerVersion() }
            .onFailure { LogUtils.error(TinkerUtils.TAG, "fetchUpdateInfo attempt=$attempt ${it.javaClass.simpleName}") }
            .getOrNull()
            ?.takeIf { it.isSuccess }
            ?.dataBean
        if (info != null) return info
        if (attempt < maxRetry) delay(2000L)
    }
    return null
}
