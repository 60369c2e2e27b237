package com.norvovia.utils

import com.norvovia.api.AppManager
import com.vellevik.lib_base.base.AppContextHolder2
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.ToastUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The app's own version and the upgrade service's check of it.
 */
object VersionUpdateUtils {

    fun getCurrentVersionName(): String = runCatching {
        val context = AppContextHolder2.getContext()
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }.getOrNull().orEmpty()

    /**
     * Asks the upgrade service about this version. The answer carries nothing the app reads
     * (UpdateVersionEntity), so only a check the user asked for ([force]) hears back, with the
     * service's message.
     */
    fun checkHasNewVersion(scope: CoroutineScope, force: Boolean) {
        scope.launch {
            val result = runCatching {
                AppManager.getApiService().getUpgradeVersion(
                    HttpParamsUtils.getHttpParams(mapOf("version" to getCurrentVersionName()))
                )
            }.onFailure { LogUtils.i("VersionUpdateUtils", "check failed: ${it.javaClass.simpleName}") }.getOrNull()
            if (force) {
                ToastUtil.show(result?.msg?.takeIf { it.isNotBlank() } ?: if (result?.isSuccess == true) "已是最新版本" else "检查更新失败")
            }
        }
    }
}
