package com.norvovia.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.FragmentActivity
import com.vellevik.lib_base.utils.ActivityStackManager
import com.vellevik.lib_base.utils.ClipboardHelper
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.api.AppManager
import com.norvovia.bean.AppMatchLinkBean
import com.norvovia.bean.VideoPlayerBean
import com.norvovia.ui.fragment.VideoPlayFragment
import com.norvovia.ui.login.GuidanceActivity
import com.norvovia.ui.web.H5TopicLiveActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * The server look-ups behind IntentUtils' navigation: topics, the native-player switch, share
 * texts on the clipboard, scanned app codes and the first-launch guidance.
 */
object VzanApplyNavigation {

    /** The outcome of a look-up; eCode is the server's code when it failed. */
    data class NavigationResult(val isSuccess: Boolean, val eCode: String? = null)

    private const val GUIDANCE_PREFS = "guidance"
    private const val KEY_SHOWN_VERSION = "shown_version"

    /** Removes the message notifications of the signed-out account. */
    suspend fun navigateToClearNewsMessage(activity: Activity) {
        NotificationManagerCompat.from(activity).cancelAll()
    }

    /**
     * Opens url in the native player when the server lets this user play the topic natively; a
     * failed or negative answer is returned unopened.
     */
    suspend fun navigateToCheckUserNativePlayer(activity: Activity, url: String): NavigationResult? {
        if (!VzanSPUtils.isUseNativePlayer()) return null
        val uri = android.net.Uri.parse(url)
        fun param(name: String) = runCatching { uri.getQueryParameter(name) }.getOrNull().orEmpty()
        val response = runCatching {
            AppManager.isUserNativePlayer(
                param("anchorId"), param("vlssId"), param("typeId"), param("categoryId"),
                VzanSPUtils.getUserId(), param("codeId"), "", ""
            )
        }.getOrNull() ?: return null
        val native = response.isSuccess && response.dataBean == true
        if (native) {
            withContext(Dispatchers.Main) { VideoPlayFragment.launch(VideoPlayerBean(url)) }
        }
        return NavigationResult(native, response.code)
    }

    /**
     * Looks the topic up and opens it (natively when isGray allows it); a failure is returned with
     * the server's code and opens nothing.
     */
    suspend fun navigateToGetTopicInfo(activity: Activity, topicId: String, url: String, isGray: Boolean): NavigationResult? {
        val response = runCatching { AppManager.getTopicInfo(topicId) }.getOrNull() ?: return null
        if (!response.isSuccess) return NavigationResult(false, response.code)
        val native = isGray && navigateToCheckUserNativePlayer(activity, url)?.isSuccess == true
        if (!native) {
            withContext(Dispatchers.Main) { H5TopicLiveActivity.start(activity, url) }
        }
        return NavigationResult(true, response.code)
    }

    /** Whether the server knows link as a topic's live address. */
    suspend fun navigateToGetTopicInfoByNet(link: String, url: String): NavigationResult? {
        val response = runCatching {
            AppManager.getTopicInfoByLiveUrl(hashMapOf<String, String?>("url" to link))
        }.getOrNull() ?: return null
        return NavigationResult(response.isSuccess, response.code)
    }

    /**
     * Opens the guidance screen; true when this version of the app shows it for the first time.
     */
    suspend fun navigateToStartGuidangePage(context: Context): Boolean? {
        val versionName = VersionUpdateUtils.getCurrentVersionName()
        val prefs = context.getSharedPreferences(GUIDANCE_PREFS, Context.MODE_PRIVATE)
        val isFirst = prefs.getString(KEY_SHOWN_VERSION, null) != versionName
        prefs.edit().putString(KEY_SHOWN_VERSION, versionName).apply()
        val intent = Intent(context, GuidanceActivity::class.java)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        return isFirst
    }

    /**
     * Resolves the text on the clipboard (cleared once read, the helper's default) through the
     * server and opens what it points to over the current screen.
     */
    suspend fun navigateToGetClipboardData() {
        val text = ClipboardHelper.INSTANCE.readClipboard(true)?.trim().orEmpty()
        if (text.isEmpty()) return
        val activity = withContext(Dispatchers.Main) { ActivityStackManager.currentActivity() } as? FragmentActivity ?: return
        coroutineScope {
            ShowH5TopicInDialogLinkHandler(
                LiveRoomsSwitchUtils.getZBId(),
                text,
                text,
                IntentUtils.scanAccount(),
                LiveRoomsSwitchUtils.requestVersion,
                activity.supportFragmentManager
            ).handle(this)
        }
    }

    /** The match of a scanned app code: the room and link it stands for, or null. */
    suspend fun navigateToMatchAppLink(code: String): AppMatchLinkBean? {
        val response = runCatching {
            AppManager.onAppMatchLink(
                hashMapOf<String, String?>("zbid" to LiveRoomsSwitchUtils.getZBId(), "link" to code, "region" to "0")
            )
        }.getOrNull() ?: return null
        return response.dataBean?.takeIf { response.isSuccess }
    }
}
