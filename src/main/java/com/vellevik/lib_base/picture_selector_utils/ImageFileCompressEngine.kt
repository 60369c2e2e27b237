/*
 * Compresses picked images with Luban for the picture selector and reports each outcome through
 * the selector's key-value callback, keyed by the source path. onStartCompress builds one Luban
 * request per batch. That request applies Luban's ignoreBy(100) size threshold, asks
 * shouldCompress which paths to process, and renames outputs through buildCompressFileName.
 * CompressCallback turns success into the compressed file's absolute path and failure into null.
 * One shared instance is created lazily on the first getInstance call.
 */
package com.vellevik.lib_base.picture_selector_utils

import android.content.Context
import android.net.Uri
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.engine.CompressFileEngine
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener
import com.luck.picture.lib.utils.DateUtils
import java.io.File
import top.zibin.luban.Luban
import top.zibin.luban.OnNewCompressListener

class ImageFileCompressEngine : CompressFileEngine {

    override fun onStartCompress(context: Context?, source: ArrayList<Uri>?, callback: OnKeyValueResultCallbackListener?) {
        Luban.with(context)
            .load(source)
            .ignoreBy(100)
            .setRenameListener { path: String? -> buildCompressFileName(path) }
            .filter { path: String? -> shouldCompress(path) }
            .setCompressListener(CompressCallback(callback))
            .launch()
    }

    private class CompressCallback(private val callback: OnKeyValueResultCallbackListener?) : OnNewCompressListener {
        override fun onStart() = Unit

        /**
         * The key is the source string Luban hands back, so the selector can match each compressed
         * path to the item it came from.
         */
        override fun onSuccess(source: String, compressFile: File) {
            callback?.onCallback(source, compressFile.absolutePath)
        }

        override fun onError(source: String, e: Throwable) {
            // A null value tells the selector this source has no compressed file.
            callback?.onCallback(source, null)
        }
    }

    companion object {
        const val engineName = "EngineImageFileCompress"

        /**
         * Kotlin's default lazy is synchronized, so concurrent first calls still share a single
         * engine.
         */
        private val instance: Lazy<ImageFileCompressEngine> =
            lazy { createInstance() }

        /**
         * A local image path returns true. Any other path, including an http image URL, returns
         * true unless it looks like a GIF.
         */
        private fun shouldCompress(path: String?): Boolean {
            return if (PictureMimeType.isUrlHasImage(path) && !PictureMimeType.isHasHttp(path)) {
                true
            } else {
                !PictureMimeType.isUrlHasGif(path)
            }
        }

        /**
         * The path must be non-null, because the !! throws otherwise. "IMG_1.png" keeps ".png", a
         * path with no dot gets ".jpg", and the name part comes from DateUtils with a "compress_"
         * prefix.
         */
        private fun buildCompressFileName(path: String?): String {
            val suffixStart = path!!.lastIndexOf(".")
            val suffix = if (suffixStart != -1) {
                path.substring(suffixStart)
            } else {
                ".jpg"
            }
            return DateUtils.getCreateFileName("compress_") + suffix
        }

        fun getInstance(): ImageFileCompressEngine {
            return instance.value
        }

        private fun createInstance(): ImageFileCompressEngine {
            return ImageFileCompressEngine()
        }
    }
}
