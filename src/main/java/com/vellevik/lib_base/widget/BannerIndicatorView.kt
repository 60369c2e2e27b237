/*
 * Draws a row of rounded pills as a pager indicator. Setting count changes how many pills there
 * are and triggers a new measure; updateSelection, fed by page scrolling, stores position and
 * offset and redraws. onDraw shrinks the current pill toward normalWidth, grows the next one by
 * the same amount and blends both colors by the same fraction, so the row's total width stays
 * constant. With fewer than two pages the view measures 0x0 and draws nothing. XML attributes
 * override the dp defaults.
 */
package com.vellevik.lib_base.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.vellevik.lib_base.R

/**
 * Banner 指示器：当前页的点更宽，滑动时宽度和颜色随偏移量过渡
 */
class BannerIndicatorView : View {

    /**
     * Width depends on count, so a change needs a new layout as well as a redraw.
     */
    var count = 0
        set(value) {
            field = value
            requestLayout()
            invalidate()
        }

    private var position = 0

    private var positionOffset = 0f

    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var normalColor: Int = Color.parseColor("#CCFFFFFF")

    private var selectedColor: Int = Color.WHITE

    /**
     * Dp defaults are converted with the screen density at construction; the constructor may
     * replace them from XML.
     */
    private var spacing = dp(6f)

    private var dotHeight = dp(8f)

    private var normalWidth: Float = dp(8f)

    private var selectedWidth: Float = dp(20f)

    private val rect = RectF()

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.BannerIndicatorView, 0, 0)
        normalColor = typedArray.getColor(R.styleable.BannerIndicatorView_indicatorNormalColor, normalColor)
        selectedColor = typedArray.getColor(R.styleable.BannerIndicatorView_indicatorSelectedColor, selectedColor)
        spacing = typedArray.getDimension(R.styleable.BannerIndicatorView_indicatorSpace, spacing)
        dotHeight = typedArray.getDimension(R.styleable.BannerIndicatorView_indicatorDotHeight, dotHeight)
        normalWidth = typedArray.getDimension(R.styleable.BannerIndicatorView_indicatorNormalWidth, normalWidth)
        selectedWidth = typedArray.getDimension(R.styleable.BannerIndicatorView_indicatorSelectedWidth, selectedWidth)
        typedArray.recycle()
    }

    /**
     * Blend {@code color1} and {@code color2} using the given ratio
     *
     * @param ratio of which to blend 0.0 will return {@code color1}, 1.0 will return {@code color2}
     */
    private fun blendColors(ratio: Float, color1: Int, color2: Int): Int {
        // Interpolates each ARGB channel linearly and rounds it, e.g. at ratio 0.5 a channel going
        // from 0 to 255 gives 127.5 + 0.5, which truncates to 128.
        val a1 = (color1 shr 24 and 0xff) / 255f
        val r1 = (color1 shr 16 and 0xff) / 255f
        val g1 = (color1 shr 8 and 0xff) / 255f
        val b1 = (color1 and 0xff) / 255f
        val a2 = (color2 shr 24 and 0xff) / 255f
        val r2 = (color2 shr 16 and 0xff) / 255f
        val g2 = (color2 shr 8 and 0xff) / 255f
        val b2 = (color2 and 0xff) / 255f
        val a: Float = a1 + (a2 - a1) * ratio
        val r: Float = r1 + (r2 - r1) * ratio
        val g: Float = g1 + (g2 - g1) * ratio
        val b: Float = b1 + (b2 - b1) * ratio
        return ((a * 255f + 0.5f).toInt() shl 24 or ((r * 255f + 0.5f).toInt() shl 16)
                or ((g * 255f + 0.5f).toInt() shl 8) or (b * 255f + 0.5f).toInt())
    }

    private fun dp(value: Float): Float {
        val density = context.resources.displayMetrics.density
        return value * density
    }

    /**
     * @param position 当前页
     * @param positionOffset 当前页偏移量
     */
    fun updateSelection(position: Int, positionOffset: Float) {
        // position is the page on the left and positionOffset runs from 0 to 1 toward the next
        // page.
        this.position = position
        this.positionOffset = positionOffset
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (count > 1) {
            var left = paddingLeft.toFloat()
            val top = paddingTop.toFloat()
            for (i in 0 until count) {
                // With selected 20dp, normal 8dp and offset 0.25, the current pill is 17dp and the
                // next is 11dp, still 28dp together, so the row keeps its measured width.
                val width: Float = if (i == position) {
                    selectedWidth - (selectedWidth - normalWidth) * positionOffset
                } else if (i == position + 1) {
                    normalWidth + (selectedWidth - normalWidth) * positionOffset
                } else {
                    normalWidth
                }
                // The current pill moves from the selected color toward the normal one as the next
                // pill gains it; every other pill stays at the normal color.
                val fraction: Float = if (i == position) {
                    1 - positionOffset
                } else if (i == position + 1) {
                    positionOffset
                } else {
                    0f
                }
                paint.color = blendColors(fraction, normalColor, selectedColor)
                rect.set(left, top, left + width, top + dotHeight)
                canvas.drawRoundRect(rect, dotHeight / 2f, dotHeight / 2f, paint)
                // Spacing is added after every pill, including the last, but nothing is drawn past
                // it.
                left += width + spacing
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (count <= 1) {
            setMeasuredDimension(0, 0)
        } else {
            // The width is one selected pill plus count-1 normal pills and gaps, e.g. count 3 at
            // density 1 gives 20 + 16 + 12 = 48 plus padding.
            val width = selectedWidth + (count - 1) * normalWidth + (count - 1) * spacing +
                    paddingLeft + paddingRight
            val height = dotHeight + paddingTop + paddingBottom
            setMeasuredDimension(
                resolveSize(width.toInt(), widthMeasureSpec),
                resolveSize(height.toInt(), heightMeasureSpec)
            )
        }
    }

}
