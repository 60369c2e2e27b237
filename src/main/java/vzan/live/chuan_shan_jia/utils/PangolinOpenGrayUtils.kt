package vzan.live.chuan_shan_jia.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.vellevik.lib_base.base.AppContextHolder2
import com.vellevik.lib_base.utils.VzanSPUtils
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import vzan.live.chuan_shan_jia.api.PangolinManager

object PangolinOpenGrayUtils {

    private const val DRAMA_TYPE = "drama"

    /**
     * The file name uses VzanSPUtils.getUserId() read at first access, so a later user change keeps
     * this file for the rest of the process.
     */
    private val preferences: SharedPreferences by lazy { createPreferences() }
    val grayFlow: MutableStateFlow<Boolean?> by lazy { createGrayFlow() }

    /**
     * The server's answers as refreshGray gets them (no initial value, none replayed).
     */
    val openGrayFlow = MutableSharedFlow<Boolean>()

    /**
     * 灰度开关
     */
    private var isOpenGray: Boolean?
        get() = preferences.getBoolean("isOpenGray", false)
        set(value) {
            preferences.edit {
                // A null value is stored as false.
                putBoolean("isOpenGray", value == true)
            }
        }

    fun clearGrayState() {
        preferences.edit {
            clear()
        }
        // Null marks the cleared state, unlike the false the flow starts with.
        grayFlow.value = null
    }

    fun init() {}

    /**
     * Asks the service whether the short-drama feature is open for the current room and keeps the
     * answer.
     */
    suspend fun refreshGray() {
        val response = PangolinManager.isGray(DRAMA_TYPE)
        if (!response.isSuccess) return
        val open = response.dataBean?.contains(DRAMA_TYPE) == true
        isOpenGray = open
        grayFlow.value = open
        openGrayFlow.emit(open)
    }

    private fun createPreferences(): SharedPreferences {
        return AppContextHolder2.getContext().getSharedPreferences("PangolinOpenGrayUtils_" + VzanSPUtils.getUserId(), Context.MODE_PRIVATE)
    }

    private fun createGrayFlow(): MutableStateFlow<Boolean?> {
        // The stored value is read, but the flow always starts as false
        isOpenGray
        return MutableStateFlow(false)
    }

}
