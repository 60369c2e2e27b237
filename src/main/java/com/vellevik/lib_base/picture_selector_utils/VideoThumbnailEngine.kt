package com.vellevik.lib_base.picture_selector_utils

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

/**
 * 视频封面图处理类
 *
 */
class VideoThumbnailEngine : z8.g0_2 {

    override fun a(context: Context, videoPath: String?, callback: z8.l?) {
        // Glide ties the request to the lifecycle of this context.
        Glide.with(context).asBitmap().load(videoPath).into(ThumbnailTarget(videoPath, callback))
    }

    private class ThumbnailTarget(
        private val videoPath: String?,
        private val callback: z8.l?
    ) : SimpleTarget<Bitmap>() {

        /**
         * Only a loaded bitmap reaches the callback. A failed load calls nothing here.
         */
        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            val savedPath = FileUtils.saveBitmap(Bitmap.createBitmap(resource))
            callback?.a(videoPath, savedPath)
        }
    }

    companion object {
        const val engineName = "EngineVideoThumbnailEvent"

        private val instance: Lazy<VideoThumbnailEngine> =
            lazy { createInstance() }

        fun getInstance(): VideoThumbnailEngine {
            return instance.value
        }

        private fun createInstance(): VideoThumbnailEngine {
            return VideoThumbnailEngine()
        }
    }
}
