/*
 * Lets a touch start only on an opaque pixel of a chosen background view, so transparent parts of
 * the bottom menu do not take it. dispatchTouchEvent checks each ACTION_DOWN through
 * hitTestOpaque, and the rest of the gesture passes through unchanged.
 */
package com.norvovia.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

class HomeBottomMenuContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Null accepts every touch; when set, it must be a descendant of this container for the offset
     * call to work.
     */
    var opaqueTouchBackground: View? = null

    /**
     * Reused on each hit test so no Rect is allocated per touch.
     */
    private val hitRect = Rect()

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Returning false on the down means this container does not become the gesture's target.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN && !hitTestOpaque(ev.x, ev.y)) return false
        return super.dispatchTouchEvent(ev)
    }

    // Accepts a touch only where the background bitmap is nearly opaque at that point.
    fun hitTestOpaque(x: Float, y: Float): Boolean {
        val background = opaqueTouchBackground ?: return true
        if (background.visibility != View.VISIBLE || background.width <= 0 || background.height <= 0) {
            return false
        }
        // A background that is not a bitmap cannot be sampled, so every touch is accepted.
        val bitmapDrawable = background.background as? BitmapDrawable ?: return true
        val bitmap = bitmapDrawable.bitmap ?: return true
        if (bitmap.isRecycled) return false

        hitRect.set(0, 0, background.width, background.height)
        offsetDescendantRectToMyCoords(background, hitRect)
        if (x < hitRect.left || x >= hitRect.right || y < hitRect.top || y >= hitRect.bottom) return false

        // The point is scaled from view size to bitmap size: a view 200 px wide over a 100 px
        // bitmap maps x offset 50 to bitmap x 25, and coerceIn keeps edge rounding inside the
        // bitmap.
        val bitmapX = ((x - hitRect.left) * bitmap.width / hitRect.width())
            .toInt()
            .coerceIn(0, bitmap.width - 1)
        val bitmapY = ((y - hitRect.top) * bitmap.height / hitRect.height())
            .toInt()
            .coerceIn(0, bitmap.height - 1)
        // Alpha runs 0 to 255, so only pixels at 250 or above count as a hit.
        return Color.alpha(bitmap.getPixel(bitmapX, bitmapY)) >= 250
    }
}
