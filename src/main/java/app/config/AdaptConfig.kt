package app.config

/**
 * Screen adaptation: the design draft the app's layouts are drawn against.
 */
object AdaptConfig {

    /** The design draft: 750 px across at 2x, that is 375 dp the width of the screen. */
    object Design {
        const val width: Float = 375f
    }
}
