package com.quabenia.utils

import android.net.Uri
import com.vellevik.lib_base.base.AppContextHolder2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Where a patch update stands, as the settings page shows it: the hot-fix progress, and success
 * once an installed patch is complete.
 */
sealed class InstallState

object InstallIdle : InstallState()
object InstallChecking : InstallState()
object InstallDownloading : InstallState()
object InstallInstalling : InstallState()
object InstallSuccess : InstallState()
object InstallFailed : InstallState()

object HomeService {
    val installState: Flow<InstallState> = TinkerProgressManager.progressState.map { state ->
        when (state.currentState) {
            TinkerProgressIdle -> if (TinkerUtils.isInstallComplete()) InstallSuccess else InstallIdle
            TinkerProgressChecking -> InstallChecking
            TinkerProgressDownloading -> InstallDownloading
            TinkerProgressInstalling -> InstallInstalling
        }
    }
}

/**
 * Installs a patch file the user picked: the picked content is copied to the app's cache first.
 */
object LocalInstallUtils {

    /**
     * A local copy of [uri]'s content, or null when it cannot be read.
     */
    suspend fun resolveFilePath(uri: Uri): String? = withContext(Dispatchers.IO) {
        runCatching {
            val context = AppContextHolder2.getContext()
            val target = File(context.cacheDir, "local_patch.apk")
            context.contentResolver.openInputStream(uri)?.use { input ->
                target.outputStream().use { input.copyTo(it) }
            } ?: return@runCatching null
            target.absolutePath
        }.getOrNull()
    }

    fun install(path: String) {
        TinkerUtils.installPatch(path)
    }
}
