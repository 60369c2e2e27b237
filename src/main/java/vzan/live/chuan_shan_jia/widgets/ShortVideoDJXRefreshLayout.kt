package vzan.live.chuan_shan_jia.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * The pull-to-refresh frame of the short-drama feed (id djx_draw_refresh in the SDK's layout); a
 * pull calls the content-refresh callback and ends the refresh.
 */
class ShortVideoDJXRefreshLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SwipeRefreshLayout(context, attrs) {

    private var onContentRefresh: (() -> Unit)? = null

    init {
        setOnRefreshListener {
            onContentRefresh?.invoke()
            isRefreshing = false
        }
    }

    fun setOnContentRefresh(callback: (() -> Unit)?) {
        onContentRefresh = callback
    }
}
