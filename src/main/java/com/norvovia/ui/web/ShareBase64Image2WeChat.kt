/*
 * Passes an already-decoded bitmap directly to the shared bitmap-share helper.
 */
package com.norvovia.ui.web

import android.graphics.Bitmap
import com.vellevik.lib_base.utils.ShareUtils

fun shareBase64Image2WeChat(bitmap: Bitmap) {
    ShareUtils.shareBitmap(bitmap)
}
