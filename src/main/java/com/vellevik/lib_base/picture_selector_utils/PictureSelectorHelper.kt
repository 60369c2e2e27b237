package com.vellevik.lib_base.picture_selector_utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.config.AdaptConfig
import app.config.HomeService
import app.config.ScreenAdapter
import com.luck.picture.lib.basic.PictureSelectorSupporterActivity
import com.luck.picture.lib.basic.PictureSelectorTransparentActivity
import com.vellevik.lib_base.R
import h9.a_2
import h9.b_2
import h9.c_2
import h9.e
import h9.f
import resource.ColorResolver

/**
 * Built once on first use. Every caller shares this instance, so changes made to a returned style
 * reach all later selectors.
 */
private val defaultStyle: Lazy<c_2> = lazy { createDefaultStyle() }
private val greenStyle: Lazy<c_2> = lazy { createGreenStyle() }

private fun createDefaultStyle(): c_2 {
    val style = c_2()
    style.f(a_2())
    style.i(f())
    val sendConfig = e()
    sendConfig.apply {
        S0(R.string.base_send)
        R0(R.drawable.shape_picture_select_send_normal)
        X0(R.string.base_send_format_number)
        Z0(ColorResolver.getColor(R.color.white))
        Q0(R.drawable.shape_picture_select_send)
    }
    style.h(sendConfig)
    val pictureConfig = b_2()
    pictureConfig.apply {
        T(false)
        Q(R.drawable.shape_ps_num_oval)
        D(R.drawable.shape_ps_original_checkbox)
        P(ColorResolver.getColor(R.color.white))
    }
    style.g(pictureConfig)
    return style
}

/**
 * This style sets fewer options than the default style, and none of its resources are shared with
 * it.
 */
private fun createGreenStyle(): c_2 {
    val style = c_2()
    style.f(a_2())
    style.i(f())
    val sendConfig = e()
    sendConfig.apply {
        Z0(ColorResolver.getColor(R.color.color_07C160))
    }
    style.h(sendConfig)
    val pictureConfig = b_2()
    pictureConfig.apply {
        P(ColorResolver.getColor(R.color.color_07C160))
        Q(R.drawable.shape_ps_num_oval)
        D(R.drawable.shape_ps_original_checkbox)
    }
    style.g(pictureConfig)
    return style
}

fun getDefaultStyle(): c_2 {
    return defaultStyle.value
}

fun getGreenStyle(): c_2 {
    return greenStyle.value
}

fun adjustActivityResources(activity: Activity) {
    // It does nothing unless adaptation is enabled and the activity is one of the two selector
    // activities.
    if (!HomeService.isAdaptEnabled()) {
        return
    }
    // Matching is by simple name, so a class with the same simple name in any package also passes.
    val simpleName = activity.javaClass.simpleName
    if (simpleName != PictureSelectorSupporterActivity::class.java.simpleName &&
        simpleName != PictureSelectorTransparentActivity::class.java.simpleName
    ) {
        return
    }
    ScreenAdapter.apply {
        // The design reference is always null here, so reaching this line throws.
        adapt(activity.resources, (null as AdaptConfig.Design?)!!.width)
    }
}


@SuppressLint("SourceLockedOrientationActivity")
fun startSelectorFromFragment(fragment: Fragment, requestCode: Int): t8.k {
    return t8.o.c(fragment)
        .i(requestCode)
        .e1(getGreenStyle())
        .S0(1)
        .V(AttachViewLifecycle())
}

@SuppressLint("SourceLockedOrientationActivity")
fun startSelectorFromContext(context: Context, requestCode: Int): t8.k {
    return t8.o.a(context)
        .i(requestCode)
        .e1(getGreenStyle())
        .S0(1)
        .V(AttachViewLifecycle())
}

@SuppressLint("SourceLockedOrientationActivity")
fun startSelectorFromActivity(activity: AppCompatActivity, requestCode: Int): t8.k {
    return t8.o.b(activity)
        .i(requestCode)
        .e1(getGreenStyle())
        .S0(1)
        .V(AttachViewLifecycle())
}

@SuppressLint("SourceLockedOrientationActivity")
fun startSelectorFromFragmentActivity(activity: FragmentActivity, requestCode: Int): t8.k {
    return t8.o.d(activity)
        .i(requestCode)
        .e1(getGreenStyle())
        .S0(1)
        .V(AttachViewLifecycle())
}
