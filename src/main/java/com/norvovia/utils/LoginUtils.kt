/*
 * Fetches the app's basic settings from the server, saves them, and publishes them on a state flow
 * that starts from the saved copy. The suspend call returns whether the response's login method is
 * 2, and notifies the Flutter bridge when either top-tab switch changes.
 */
package com.norvovia.utils

import com.vellevik.lib_base.bean.AppBasicSettingBean
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.api.AppManager
import com.norvovia.api.getAppBasicSettingRequest
import com.norvovia.flutter.bridge.FlutterBridgeRegistry
import com.norvovia.ui.web.utils.DomainGuardHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object LoginUtils {

    /**
     * Lazily seeded from the stored setting, so collectors see the last saved value before any
     * fetch finishes.
     */
    val mAppBasicSettingFlow by lazy { MutableStateFlow(VzanSPUtils.appBasicSetting) }

    val appBasicSettingFlow by lazy { mAppBasicSettingFlow.asStateFlow() }

    suspend fun getAppBasicSettingApi(): Boolean {
        // The caller stays suspended until resume at the end of the IO coroutine launched below.
        return suspendCoroutine { continuation ->
            CoroutineScope(Dispatchers.IO).launch {
                val result = AppManager.getAppBasicSettingRequest()
                if (result.isok == true) {
                    val oldBean = VzanSPUtils.appBasicSetting
                    val newData = result.dataBean
                    VzanSPUtils.saveAppBasicSetting(newData)
                    DomainGuardHolder.INSTANCE.update(newData)
                    // Emits the value read back from storage after saving, not newData directly.
                    mAppBasicSettingFlow.emit(VzanSPUtils.appBasicSetting)

                    // 判断 FLUTTER 端是否需要刷新
                    val changed = (oldBean.topTabSwitchZbOpen != (newData?.topTabSwitchZbOpen ?: -1))
                            || (oldBean.topTabScanOpen != (newData?.topTabScanOpen ?: -1))

                    // A null newData counts as -1 for both fields, so an old topTabScanOpen of 1
                    // with no data counts as a change.
                    if (changed) {
                        FlutterBridgeRegistry.notifyTopNavigationChanged()
                    }

                } else {
                    // On failure nothing is saved: collectors get a default bean while storage
                    // keeps the previous one.
                    val basicsetting = AppBasicSettingBean()
                    mAppBasicSettingFlow.emit(basicsetting)
                }

                // Yields true only when the response carries loginMethod 2; a null dataBean gives
                // false.
                continuation.resume(result.dataBean?.loginMethod == 2)
            }
        }
    }
}
