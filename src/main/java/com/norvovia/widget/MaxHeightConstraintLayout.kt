/*
 * Caps a ConstraintLayout's height at 40% of the display height, computed once at construction and
 * enforced by rewriting the height spec in onMeasure.
 */
package com.norvovia.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * 高度限制的 ConstraintLayout
 * 最大高度为屏幕高度的 2/5
 */
class MaxHeightConstraintLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    
    // 屏幕高度的 2/5：ConstraintLayout's own maxHeight, which it reads when measuring
    init {
        // 在构造函数中就设置最大高度，而不是在 onMeasure 中每次都计算
        val displayMetrics = context.resources.displayMetrics
        val screenHeight = displayMetrics.heightPixels
        // A 2400-pixel display gives 960; toInt() truncates any fraction, and later display
        // changes don't update it.
        maxHeight = (screenHeight * 0.40).toInt()
    }
    
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // An EXACTLY 1200 or UNSPECIFIED spec with a 960 cap becomes AT_MOST 960, while specs at
        // or below the cap pass through unchanged.
        super.onMeasure(
            widthMeasureSpec, 
            if (maxHeight > 0 && (MeasureSpec.getSize(heightMeasureSpec) > maxHeight ||
                                  MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED))
                MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST) 
            else heightMeasureSpec
        )
    }
}
