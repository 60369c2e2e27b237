package vzan.live.chuan_shan_jia.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.core.widget.NestedScrollView
import scroller.DJXScrollerListener

/**
 * The scrolling page of the short-drama home (id djx_scroll_layout in the SDK's layout); it tells
 * its listener of each scroll and can stop a fling.
 */
class ShortVideoDJXScrollerLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : NestedScrollView(context, attrs) {

    private var listener: DJXScrollerListener? = null

    fun setOnDJXScrollerListener(listener: DJXScrollerListener?) {
        this.listener = listener
    }

    /** Ends a running fling where it is. */
    fun stopScroll() {
        smoothScrollBy(0, 0)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        listener?.onScrollChanged(l, t, oldl, oldt)
    }
}
