/*
 * Copies a selected file into app storage for the picture selector and reports source path to
 * local path through the callback. When both a content MD5 and an extension are known, the copy
 * goes to the external "UriToFile" directory under a content-derived name, and an existing copy is
 * reused. Otherwise the library's SandboxTransformUtils makes the copy. A single instance is
 * created lazily and shared.
 */
package com.vellevik.lib_base.picture_selector_utils

import android.content.Context
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener
import com.luck.picture.lib.utils.SandboxTransformUtils
import java.io.File

class UriToFileTransformEngine : com.luck.picture.lib.engine.UriToFileTransformEngine {

    override fun onUriToFileAsyncTransform(
        context: Context?,
        sourcePath: String?,
        mimeType: String?,
        callback: OnKeyValueResultCallbackListener?
    ) {
        // Without a callback there is nothing to report to. Later early returns (empty path, no
        // URI) also end without any callback.
        if (callback == null) {
            return
        }
        if (sourcePath.isNullOrEmpty()) {
            return
        }
        val sourceUri = FileUtils.toUri(sourcePath) ?: return
        val sourceName = FileUtils.getFileName(sourceUri)
        val md5 = FileUtils.getUriMd5(sourceUri)
        val suffix = FileUtils.getFileExtension(sourceName, mimeType)
        // Without a hash or extension no stable cache name can be built, so the library sandbox
        // copy is used instead. The original file name is passed to it when known.
        if (suffix.isEmpty() || md5.isNullOrEmpty()) {
            callback.onCallback(
                sourcePath,
                if (sourceName.isNullOrEmpty()) {
                    SandboxTransformUtils.copyPathToSandbox(context, sourcePath, mimeType)
                } else {
                    SandboxTransformUtils.copyPathToSandbox(
                        context,
                        sourcePath,
                        mimeType,
                        sourceName
                    )
                }
            )
            return
        }
        val cacheDir = FileUtils.getExternalChildDirPath("UriToFile")
        // The name joins type prefix, MD5 and suffix directly, e.g. an image yields "IMG_" + md5 +
        // suffix. The same content therefore maps to the same file.
        val cacheFile = File(cacheDir, getFileTypePrefix(mimeType) + md5 + suffix)
        // A cache hit skips copying entirely and returns the existing path.
        if (cacheFile.exists()) {
            callback.onCallback(sourcePath, cacheFile.path)
            return
        }
        callback.onCallback(
            sourcePath,
            FileUtils.copyToSandbox(context, sourcePath, cacheFile.path)
        )
    }

    /**
     * Video is tested first, then audio, then image. A type matching none gets no prefix.
     */
    private fun getFileTypePrefix(mimeType: String?): String {
        return if (PictureMimeType.isHasVideo(mimeType)) {
            "VID_"
        } else if (PictureMimeType.isHasAudio(mimeType)) {
            "AUD_"
        } else if (PictureMimeType.isHasImage(mimeType)) {
            "IMG_"
        } else {
            ""
        }
    }

    companion object {
        const val engineName = "EngineUriToFileTransform"

        private val instance: Lazy<UriToFileTransformEngine> =
            lazy { createInstance() }

        fun getInstance(): UriToFileTransformEngine {
            return instance.value
        }

        private fun createInstance(): UriToFileTransformEngine {
            return UriToFileTransformEngine()
        }
    }
}
