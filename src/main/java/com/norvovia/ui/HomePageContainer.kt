package com.norvovia.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import io.flutter.embedding.android.FlutterSurfaceView
import io.flutter.embedding.android.FlutterView

/**
 * Keeps the surface views of an added FlutterView from being placed on top of the window.
 */
internal class HomePageContainer
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {
    override fun addView(
        child: View,
        index: Int,
        params: ViewGroup.LayoutParams,
    ) {
        // setZOrderOnTop only takes effect before the surface is attached, so children are
        // adjusted before super.addView attaches them.
        if (child is FlutterView) {
            // Only direct children are checked.
            for (i in 0 until child.childCount) {
                val flutterChild = child.getChildAt(i)
                if (flutterChild is io.flutter.embedding.android.FlutterSurfaceView) {
                    // TextureView doesn't have setZOrderOnTop, so we only do it for SurfaceView
                    flutterChild.setZOrderOnTop(false)
                }
            }
        }
        super.addView(child, index, params)
    }
}
