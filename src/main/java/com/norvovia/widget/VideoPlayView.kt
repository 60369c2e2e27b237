package com.norvovia.widget

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import xyz.doikki.videoplayer.player.VideoView

/**
 * 缓存 decorView 以供全屏时使用的 VideoView
 */
class VideoPlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : VideoView(context, attrs, defStyleAttr) {
    private var cachedDecorView: ViewGroup? = null

    override fun getDecorView(): ViewGroup? {
        // While full screen, returns whatever the last call outside full screen cached, or null if
        // there was none.
        if (isFullScreen()) {
            return cachedDecorView
        }
        // Prefer the view's own parent as decorView if it's a ViewGroup; otherwise fall back.
        val parentVg = parent as? ViewGroup
        val result = parentVg ?: super.getDecorView()
        // Refreshed on every call outside full screen.
        cachedDecorView = result
        return result
    }
}
