package com.vellevik.lib_base.base

import android.app.Application
import com.vellevik.lib_base.R
import com.vellevik.lib_base.bean.MainLiveRoomInfoImp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * App-wide state the base library reads: the Application (from AppContextHolder2), the app's name
 * and the current live room, whose flow the app hands in once it keeps one.
 */
object AppContextHolder {

    @JvmStatic
    fun getApplication(): Application = AppContextHolder2.getApplication()

    val appName: String?
        get() = getApplication().getString(R.string.app_name)

    var mainLiveRoomInfo: StateFlow<MainLiveRoomInfoImp?> = MutableStateFlow(null)

    /** The current live room's id, empty when there is none. */
    @JvmStatic
    fun getZbId(): String = mainLiveRoomInfo.value?.shopSwitch()?.id.orEmpty()
}
