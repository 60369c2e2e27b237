package ext

import android.os.SystemClock
import android.view.View

/**
 * The app's view extensions: visibility (a hidden view is GONE) and clicks that drop a repeat
 * tap coming within [CLICK_INTERVAL_MS] of the last one the same view accepted.
 */
private const val CLICK_INTERVAL_MS = 500L

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

fun View.visibleOrGone(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

fun View.setVisible(visible: Boolean) = visibleOrGone(visible)

fun View.show() = visible()

fun View.hide() = gone()

fun View.throttleClick(block: (View) -> Unit) {
    var lastClickMs = 0L
    setOnClickListener { view ->
        val now = SystemClock.elapsedRealtime()
        if (lastClickMs == 0L || now - lastClickMs >= CLICK_INTERVAL_MS) {
            lastClickMs = now
            block(view)
        }
    }
}

fun View.debounceClick(block: (View) -> Unit) = throttleClick(block)
