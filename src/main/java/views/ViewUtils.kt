package views

import android.view.View

/**
 * Shows or removes views from their layout.
 */
object ViewUtils {

    /**
     * A view that is not visible is GONE, so it takes no room.
     */
    fun setVisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
