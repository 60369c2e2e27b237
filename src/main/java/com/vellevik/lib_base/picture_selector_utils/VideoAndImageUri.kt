package com.vellevik.lib_base.picture_selector_utils

import android.net.Uri

/**
 * One picked or captured item: its file Uri, whether the original was chosen, its size in bytes,
 * the path of an already compressed copy of a video, its MIME type and its file name.
 */
data class VideoAndImageUri(
    val uri: Uri?,
    val isOriginal: Boolean?,
    val size: Long,
    val compressedPath: String?,
    val mimeType: String?,
    val fileName: String?
)
