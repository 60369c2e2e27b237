package app.config

import android.content.res.Resources
import android.util.DisplayMetrics

/**
 * Density adaptation: scales a Resources' display metrics so that the screen is [designWidth] dp
 * wide, keeping the user's font scale.
 */
object ScreenAdapter {

    fun adapt(resources: Resources, designWidth: Float) {
        val metrics = resources.displayMetrics
        val density = metrics.widthPixels / designWidth
        metrics.scaledDensity = density * (metrics.scaledDensity / metrics.density)
        metrics.density = density
        metrics.densityDpi = (density * DisplayMetrics.DENSITY_DEFAULT).toInt()
    }
}
