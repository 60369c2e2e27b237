/*
 * Draws an outlined rectangle that fills the view, using the same color resource as the shutter's
 * progress arc.
 */
package com.vellevik.lib_base.camera.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.vellevik.lib_base.R

/**
 * The frame drawn where the user tapped to focus.
 */
class FocusView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        // Two density-independent pixels, converted to pixels for this screen.
        strokeWidth = resources.displayMetrics.density * 2
        color = ContextCompat.getColor(context, R.color.color_07C160)
    }

    override fun onDraw(canvas: Canvas) {
        // A stroke is centred on its path, so insetting by half its width keeps the whole line
        // inside the view.
        val inset = paint.strokeWidth / 2
        canvas.drawRect(inset, inset, width - inset, height - inset, paint)
    }
}
