package vzan.live.chuan_shan_jia.utils

import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.VzanSPUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import vzan.live.chuan_shan_jia.bean.PangolinSignBean
import vzan.live.chuan_shan_jia.api.PangolinManager

/**
 * The short-drama sign-in of the app's user: the settings the service signs for that user, kept
 * until logout. The SDK is not started for a signed-out user.
 */
object PangolinLoginUtils {

    private const val TAG = "PangolinLoginUtils ==>"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var signBean: PangolinSignBean? = null

    fun getSignBean(): PangolinSignBean? = signBean

    /** Fetches the user's short-drama settings once the user is signed in. */
    fun login() {
        if (!VzanSPUtils.isLoggedIn()) return
        scope.launch {
            val response = PangolinManager.getSign()
            if (response.isSuccess) signBean = response.dataBean
            LogUtils.log(TAG, "login isSuccess = ${response.isSuccess}")
        }
    }

    fun logout() {
        signBean = null
    }

    fun isInitBlocked(): Boolean = !VzanSPUtils.isLoggedIn()

    fun onAdSdkReady() {
        if (signBean == null) login()
    }

    fun onDramaDetailResumed() {
        if (signBean == null) login()
    }
}
