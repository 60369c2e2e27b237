package com.vellevik.lib_base.picture_selector_utils

import android.content.Context
import android.net.Uri
import i9.d
import java.io.File
import mi.f
import mi.i
import w8.b_2

class ImageFileCompressEngine : b_2 {

    /**
     * The callback may be null; compression still runs, but its results are dropped.
     */
    override fun a(context: Context?, source: ArrayList<Uri>?, callback: z8.l?) {
        f.o(context)
            .y(source)
            .p(100)
            .E { path: String? -> buildCompressFileName(path) }
            .l { path: String? -> shouldCompress(path) }
            .C(CompressCallback(callback))
            .r()
    }

    private class CompressCallback(private val callback: z8.l?) : i {
        override fun onStart() = Unit

        /**
         * Success reports the absolute path of the compressed file against its source.
         */
        override fun a(source: String, compressFile: File) {
            callback?.a(source, compressFile.absolutePath)
        }

        /**
         * Failure is reported as a null path for that source, and the error is not passed on.
         */
        override fun b(source: String, e: Throwable) {
            callback?.a(source, null)
        }
    }

    companion object {
        const val engineName = "EngineImageFileCompress"

        private val instance: Lazy<ImageFileCompressEngine> =
            lazy { createInstance() }

        private fun shouldCompress(path: String?): Boolean {
            return if (u8.g.r(path) && !u8.g.i(path)) {
                true
            } else {
                !u8.g.q(path)
            }
        }

        private fun buildCompressFileName(path: String?): String {
            // A null path throws here. The extension comes from the last dot, e.g. ".png"; with no
            // dot ".jpg" is used.
            val suffixStart = path!!.lastIndexOf(".")
            val suffix = if (suffixStart != -1) {
                path.substring(suffixStart)
            } else {
                ".jpg"
            }
            return d.e("compress_") + suffix
        }

        fun getInstance(): ImageFileCompressEngine {
            return instance.value
        }

        private fun createInstance(): ImageFileCompressEngine {
            return ImageFileCompressEngine()
        }
    }
}
