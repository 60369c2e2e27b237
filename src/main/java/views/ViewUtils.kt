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

    fun show(view: View) = setVisible(view, true)

    fun hide(view: View) = setVisible(view, false)
}
