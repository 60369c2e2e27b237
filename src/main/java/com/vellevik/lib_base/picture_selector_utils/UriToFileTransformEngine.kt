package com.vellevik.lib_base.picture_selector_utils

import android.content.Context
import java.io.File

class UriToFileTransformEngine : w8.j {

    override fun a(
        context: Context?,
        sourcePath: String?,
        mimeType: String?,
        callback: z8.l?
    ) {
        // With no callback, empty source or no URI, it returns silently and the caller gets no
        // result.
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
        // Without a hash or extension no cache name can be built, so the file is not cached. The
        // source name is passed on only when it is known.
        if (suffix.isEmpty() || md5.isNullOrEmpty()) {
            callback.a(
                sourcePath,
                if (sourceName.isNullOrEmpty()) {
                    i9.n.a(context, sourcePath, mimeType)
                } else {
                    i9.n.b(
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
        // For example, hash "ab12", suffix ".mp4" and prefix "VID_" give "VID_ab12.mp4".
        val cacheFile = File(cacheDir, getFileTypePrefix(mimeType) + md5 + suffix)
        // An existing file is reused without copying again, so the same content at different paths
        // shares one file.
        if (cacheFile.exists()) {
            callback.a(sourcePath, cacheFile.path)
            return
        }
        callback.a(
            sourcePath,
            FileUtils.copyToSandbox(context, sourcePath, cacheFile.path)
        )
    }

    private fun getFileTypePrefix(mimeType: String?): String {
        // The first check that holds decides the prefix. If none holds, the prefix is empty.
        return if (u8.g.k(mimeType)) {
            "VID_"
        } else if (u8.g.e(mimeType)) {
            "AUD_"
        } else if (u8.g.j(mimeType)) {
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
