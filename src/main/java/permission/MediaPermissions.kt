/*
 * Returns a new array of the runtime permissions needed to read gallery images and videos, chosen
 * by the running API level and ready to pass to a permission request.
 */
package permission

import android.Manifest
import android.os.Build

/**
 * 访问相册（图片与视频）需申请的权限：Android 13 起按媒体类型申请，之前申请外部存储读取权限。
 */
object MediaPermissions {
    fun read(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
}
