package com.vellevik.lib_base.base

import androidx.annotation.StringRes

/**
 * App services reached from anywhere: string resources of the Application.
 */
object HomeService {

    @JvmStatic
    fun getString(@StringRes resId: Int): String = AppContextHolder2.getContext().getString(resId)
}
