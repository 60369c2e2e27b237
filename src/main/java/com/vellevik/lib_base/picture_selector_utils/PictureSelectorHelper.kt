/*
 * Shared setup for launching the picture selector. Two styles are built lazily and cached: the
 * default style sets send-button texts and backgrounds plus bottom-bar drawables, while the green
 * style only recolours the select and preview text. The four start functions differ only in the
 * host passed to PictureSelector.create. Each opens the gallery, applies the green style, locks
 * portrait orientation, attaches a new AttachViewLifecycle and returns the model for further
 * chaining. adjustActivityResources reapplies screen adaptation to the selector's own activities.
 */
package com.vellevik.lib_base.picture_selector_utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.config.AdaptConfig
import app.config.ScreenAdapter
import com.vellevik.lib_base.base.HomeService
import com.luck.picture.lib.basic.PictureSelectionModel
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.basic.PictureSelectorSupporterActivity
import com.luck.picture.lib.basic.PictureSelectorTransparentActivity
import com.luck.picture.lib.style.AlbumWindowStyle
import com.luck.picture.lib.style.BottomNavBarStyle
import com.luck.picture.lib.style.PictureSelectorStyle
import com.luck.picture.lib.style.SelectMainStyle
import com.luck.picture.lib.style.TitleBarStyle
import com.vellevik.lib_base.R
import resource.ColorResolver

/**
 * Every caller gets the same cached style object, so changing a returned style changes it for all
 * later launches. The lazy also defers the ColorResolver lookups until first use.
 */
private val defaultStyle: Lazy<PictureSelectorStyle> = lazy { createDefaultStyle() }
private val greenStyle: Lazy<PictureSelectorStyle> = lazy { createGreenStyle() }

private fun createDefaultStyle(): PictureSelectorStyle {
    val style = PictureSelectorStyle()
    style.setAlbumWindowStyle(AlbumWindowStyle())
    style.setTitleBarStyle(TitleBarStyle())
    val sendConfig = SelectMainStyle()
    sendConfig.apply {
        setSelectNormalText(R.string.base_send)
        setSelectNormalBackgroundResources(R.drawable.shape_picture_select_send_normal)
        setSelectText(R.string.base_send_format_number)
        setSelectTextColor(ColorResolver.getColor(R.color.white))
        setSelectBackgroundResources(R.drawable.shape_picture_select_send)
    }
    style.setSelectMainStyle(sendConfig)
    val pictureConfig = BottomNavBarStyle()
    pictureConfig.apply {
        setCompleteCountTips(false)
        setBottomSelectNumResources(R.drawable.shape_ps_num_oval)
        setBottomOriginalDrawableLeft(R.drawable.shape_ps_original_checkbox)
        setBottomPreviewSelectTextColor(ColorResolver.getColor(R.color.white))
    }
    style.setBottomBarStyle(pictureConfig)
    return style
}

/**
 * Send texts and backgrounds are left at the library defaults. Only colours and the count and
 * original-checkbox drawables are set.
 */
private fun createGreenStyle(): PictureSelectorStyle {
    val style = PictureSelectorStyle()
    style.setAlbumWindowStyle(AlbumWindowStyle())
    style.setTitleBarStyle(TitleBarStyle())
    val sendConfig = SelectMainStyle()
    sendConfig.apply {
        setSelectTextColor(ColorResolver.getColor(R.color.color_07C160))
    }
    style.setSelectMainStyle(sendConfig)
    val pictureConfig = BottomNavBarStyle()
    pictureConfig.apply {
        setBottomPreviewSelectTextColor(ColorResolver.getColor(R.color.color_07C160))
        setBottomSelectNumResources(R.drawable.shape_ps_num_oval)
        setBottomOriginalDrawableLeft(R.drawable.shape_ps_original_checkbox)
    }
    style.setBottomBarStyle(pictureConfig)
    return style
}

/**
 * None of the start functions in this file use this style; they all use getGreenStyle.
 */
fun getDefaultStyle(): PictureSelectorStyle {
    return defaultStyle.value
}

fun getGreenStyle(): PictureSelectorStyle {
    return greenStyle.value
}

/**
 * Any activity may be passed in. Nothing happens unless HomeService enables adaptation and the
 * activity is one of the two selector activities.
 */
fun adjustActivityResources(activity: Activity) {
    if (!HomeService.isAdaptEnabled()) {
        return
    }
    // Matching is by simple class name, so another class with the same simple name would also be
    // adapted.
    val simpleName = activity.javaClass.simpleName
    if (simpleName != PictureSelectorSupporterActivity::class.java.simpleName &&
        simpleName != PictureSelectorTransparentActivity::class.java.simpleName
    ) {
        return
    }
    ScreenAdapter.apply {
        // The activity's resources are rescaled to AdaptConfig.Design.width.
        adapt(activity.resources, AdaptConfig.Design.width)
    }
}


/**
 * The lint suppression covers the fixed portrait orientation set below.
 */
@SuppressLint("SourceLockedOrientationActivity")
fun startSelectorFromFragment(fragment: Fragment, requestCode: Int): PictureSelectionModel {
    // The result returns to the fragment under requestCode, and the caller still has to start the
    // returned model.
    return PictureSelector.create(fragment)
        .openGallery(requestCode)
        .setSelectorUIStyle(getGreenStyle())
        .setRequestedOrientation(SCREEN_ORIENTATION_PORTRAIT)
        .setAttachViewLifecycle(AttachViewLifecycle())
}

@SuppressLint("SourceLockedOrientationActivity")
fun startSelectorFromContext(context: Context, requestCode: Int): PictureSelectionModel {
    // This variant is for callers that only hold a Context; otherwise it matches the fragment
    // variant.
    return PictureSelector.create(context)
        .openGallery(requestCode)
        .setSelectorUIStyle(getGreenStyle())
        .setRequestedOrientation(SCREEN_ORIENTATION_PORTRAIT)
        .setAttachViewLifecycle(AttachViewLifecycle())
}

@SuppressLint("SourceLockedOrientationActivity")
fun startSelectorFromActivity(activity: AppCompatActivity, requestCode: Int): PictureSelectionModel {
    // This variant is the same chain, started from an AppCompatActivity.
    return PictureSelector.create(activity)
        .openGallery(requestCode)
        .setSelectorUIStyle(getGreenStyle())
        .setRequestedOrientation(SCREEN_ORIENTATION_PORTRAIT)
        .setAttachViewLifecycle(AttachViewLifecycle())
}

@SuppressLint("SourceLockedOrientationActivity")
fun startSelectorFromFragmentActivity(activity: FragmentActivity, requestCode: Int): PictureSelectionModel {
    // This variant is the same chain, started from a FragmentActivity.
    return PictureSelector.create(activity)
        .openGallery(requestCode)
        .setSelectorUIStyle(getGreenStyle())
        .setRequestedOrientation(SCREEN_ORIENTATION_PORTRAIT)
        .setAttachViewLifecycle(AttachViewLifecycle())
}
