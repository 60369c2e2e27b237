/*
 * Converts PictureSelector results and captured Uris into lists of VideoAndImageUri and hands each
 * list to a listener supplied by the caller. Both entry points need the Context to be a
 * LifecycleOwner. They do their file work inside its lifecycleScope on Dispatchers.IO and then
 * post the listener call on Dispatchers.Main. The select path finds each item's file through
 * resolveFile and keeps only files that exist. The capture path first copies each Uri into the
 * pictures or movies directory.
 */
package com.vellevik.lib_base.picture_selector_utils

import android.content.Context
import android.net.Uri
import androidx.core.net.toUri
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.utils.DateUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Turns picked or captured media into [VideoAndImageUri] items.
 *
 * File work and video compression run on Dispatchers.IO; the listener is called on Main.
 */
object ChatSelectVideoAndPictureHandler {

    /**
     * Handle PictureSelector select result callback data.
     * Videos are passed through VideoCompressUtils before being added.
     */
    fun handlerSelectResult(
        context: Context?,
        result: ArrayList<LocalMedia>?,
        listener: (ArrayList<VideoAndImageUri>?) -> Unit
    ) {
        // A Context that is not a LifecycleOwner has no scope to launch in, so the listener gets
        // null at once on the caller's thread; a null or empty result is handled the same way.
        if (context !is LifecycleOwner || result.isNullOrEmpty()) {
            listener(null)
            return
        }
        val lifecycleOwner = context
        // The work runs in lifecycleScope, so it is cancelled along with the owner's lifecycle,
        // and then the listener may never be called.
        lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            val resultList = ArrayList<VideoAndImageUri>()
            result.forEach { item ->
                val file = resolveFile(item)
                // Items whose file cannot be resolved or does not exist are dropped without
                // notice, so the list passed on may be shorter than the input or empty, but it is
                // never null here.
                if (file != null && file.exists()) {
                    // For video, find compressed version
                    val compressedPath = if (MediaTypeUtils.isVideoMime(item.mimeType)) {
                        VideoCompressUtils.findCompressedVideo(Uri.fromFile(file))
                    } else {
                        null
                    }
                    resultList.add(
                        VideoAndImageUri(
                            file.toUri(),
                            item.isOriginal,
                            item.size,
                            compressedPath,
                            item.mimeType,
                            item.fileName
                        )
                    )
                }
            }
            // A child coroutine switches to Main for the callback; the IO parent completes only
            // after this child has run.
            launch(Dispatchers.Main) {
                listener(resultList)
            }
        }
    }

    /**
     * Handle camera/capture result.
     * Each Uri is copied into the app's pictures or movies directory before being added.
     */
    fun handlerCaptureResult(
        context: Context?,
        uri: List<Uri>?,
        isOriginal: Boolean?,
        listener: (ArrayList<VideoAndImageUri>?) -> Unit
    ) {
        if (context !is LifecycleOwner || uri == null || uri.isEmpty()) {
            listener(null)
            return
        }
        val lifecycleOwner = context
        lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                val list = ArrayList<VideoAndImageUri>()
                uri.forEach { fileUri ->
                    val realMimeType = FileUtils.getMimeType(fileUri)
                    val fileName = FileUtils.getFileName(fileUri)
                    // Appended to the generated file name prefix of the copy
                    val extension = FileUtils.getFileExtension(fileName, realMimeType)
                    // Videos are checked before images; a video Uri is copied to the movies
                    // directory under a name from DateUtils.getCreateFileName("VID_") with the
                    // extension appended. Uris that are neither video nor image map to null and
                    // are skipped.
                    val extFilePath = when {
                        FileUtils.isVideoUri(fileUri) -> {
                            File(
                                FileUtils.getExternalMoviesDirPath(),
                                DateUtils.getCreateFileName("VID_") + extension
                            ).absolutePath
                        }
                        FileUtils.isImageUri(fileUri) -> {
                            File(
                                FileUtils.getExternalPicturesDirPath(),
                                DateUtils.getCreateFileName("IMG_") + extension
                            ).absolutePath
                        }
                        else -> null
                    }
                    val path = if (extFilePath == null) null
                    else FileUtils.copyToSandbox(context, fileUri.toString(), extFilePath)

                    // return@forEach skips only this Uri; the remaining Uris are still processed.
                    if (path.isNullOrEmpty()) return@forEach
                    val fileSize = FileUtils.getFileSize(fileUri)
                    // A Uri whose copy succeeded but whose mime type is unknown is not added to
                    // the list, even though the copy was made.
                    if (!realMimeType.isNullOrEmpty()) {
                        val compressedVideoUri = if (MediaTypeUtils.isVideoMime(realMimeType)) {
                            // Unlike the select path, the compressed video is looked up by the
                            // source Uri, not by the copied path.
                            VideoCompressUtils.findCompressedVideo(fileUri)
                        } else {
                            null
                        }
                        list.add(
                            VideoAndImageUri(
                                FileUtils.toUri(path),
                                isOriginal,
                                fileSize,
                                compressedVideoUri,
                                realMimeType,
                                fileName
                            )
                        )
                    }
                }
                launch(Dispatchers.Main) {
                    listener(list)
                }
            } catch (e: Exception) {
                launch(Dispatchers.Main) {
                    listener(null)
                }
            }
        }
    }

    /** Resolve the actual file from LocalMedia with fallback chain */
    fun resolveFile(item: LocalMedia): File? {
        // Mime types that are neither video nor image give null, which handlerSelectResult treats
        // as a missing file.
        return when {
            MediaTypeUtils.isVideoMime(item.mimeType) -> {
                if (!item.sandboxPath.isNullOrEmpty()) File(item.sandboxPath)
                else if (!item.realPath.isNullOrEmpty()) File(item.realPath)
                else File(item.path)
            }
            MediaTypeUtils.isImageMime(item.mimeType) -> {
                // For images, originalPath is used only when the item is marked original;
                // otherwise sandboxPath, then availablePath, then path. Videos never consult
                // originalPath or availablePath.
                if (item.isOriginal && !item.originalPath.isNullOrEmpty()) File(item.originalPath)
                else if (!item.sandboxPath.isNullOrEmpty()) File(item.sandboxPath)
                else if (!item.availablePath.isNullOrEmpty()) File(item.availablePath)
                else File(item.path)
            }
            else -> null
        }
    }
}
