/*
 * Classifies a MIME string by its exact, case-sensitive "image/" or "video/" prefix; null or any
 * other type gives false.
 */
package com.vellevik.lib_base.picture_selector_utils

/**
 * Description: MediaTypeUtils 多媒体类型辅助类
 */
object MediaTypeUtils {
    fun isImageMime(mimeType: String?): Boolean {
        return mimeType != null && mimeType.startsWith(prefix = "image/", ignoreCase = false)
    }

    fun isVideoMime(mimeType: String?): Boolean {
        return mimeType != null && mimeType.startsWith(prefix = "video/", ignoreCase = false)
    }
}
