package resource

import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.vellevik.lib_base.base.AppContextHolder2

/**
 * Colour resources of the Application, resolved to ARGB values.
 */
object ColorResolver {

    @ColorInt
    fun getColor(@ColorRes resId: Int): Int = ContextCompat.getColor(AppContextHolder2.getContext(), resId)
}
