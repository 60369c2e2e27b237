package app.config

/**
 * App-wide configuration reached from the base library.
 */
object HomeService {

    /** Screens are adapted to [AdaptConfig.Design]. */
    fun isAdaptEnabled(): Boolean = true
}
