/*
 * A HoverLinearLayoutManager that catches any Throwable raised while laying out children and logs
 * its message with Log.w instead of letting it propagate. The extra constructor applies
 * orientation and reverseLayout after the default construction.
 */
package com.vellevik.lib_base.widget

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import androidx.recyclerview.widget.RecyclerView
import com.drake.brv.layoutmanager.HoverLinearLayoutManager

class SecureHoverLinearLayoutManager @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : HoverLinearLayoutManager(context, attrs, defStyleAttr, defStyleRes) {

    constructor(context: Context, orientation: Int, reverseLayout: Boolean) : this(context) {
        this.orientation = orientation
        this.reverseLayout = reverseLayout
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: Throwable) {
            Log.w("SecureHoverLinearLayoutManager", "" + e.localizedMessage)
        }
    }
}
