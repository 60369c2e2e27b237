package vzan.live.chuan_shan_jia.utils

/**
 * Whether the short-drama sign-in of the user is done, so ads may be requested for them.
 */
object TaskRoomLiveUtils {
    fun isSDKLoginCheck(): Boolean = PangolinLoginUtils.getSignBean() != null
}
