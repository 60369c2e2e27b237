/*
 * Produces video cover images for the picture selector. Glide decodes a bitmap from the video path
 * into a per-request ThumbnailTarget. That target saves the bitmap through FileUtils and reports
 * the video path with the saved path, or with an empty string on failure. A single instance is
 * created lazily and shared.
 */
package com.vellevik.lib_base.picture_selector_utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener
import com.luck.picture.lib.interfaces.OnVideoThumbnailEventListener

/**
 * 视频封面图处理类
 *
 */
class VideoThumbnailEngine : OnVideoThumbnailEventListener {

    override fun onVideoThumbnail(context: Context, videoPath: String?, callback: OnKeyValueResultCallbackListener?) {
        // A new target per request carries its own path and callback, so overlapping requests
        // report under the right key. Glide.with(context) ties the load to that context's
        // lifecycle.
        Glide.with(context).asBitmap().load(videoPath).into(ThumbnailTarget(videoPath, callback))
    }

    private class ThumbnailTarget(
        private val videoPath: String?,
        private val callback: OnKeyValueResultCallbackListener?
    ) : SimpleTarget<Bitmap>() {

        /**
         * A loaded bitmap is saved and its path reaches the callback. A failed load reports an empty path.
         */
        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            val savedPath = FileUtils.saveBitmap(Bitmap.createBitmap(resource))
            callback?.onCallback(videoPath, savedPath)
        }

        override fun onLoadFailed(errorDrawable: Drawable?) {
            callback?.onCallback(videoPath, "")
        }
    }

    companion object {
        const val engineName = "EngineVideoThumbnailEvent"

        /**
         * Kotlin's default lazy is synchronized, so all callers share one engine.
         */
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
