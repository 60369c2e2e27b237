package scroller

/**
 * Told when the short-drama feed's scroll layout scrolls.
 */
interface DJXScrollerListener {
    fun onScrollChanged(scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) = Unit
}
