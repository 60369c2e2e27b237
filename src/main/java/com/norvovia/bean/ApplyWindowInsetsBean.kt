package com.norvovia.bean

import android.view.View
import androidx.core.view.WindowInsetsCompat

/**
 * The window insets the home activity received, with the view they were applied to, passed on to
 * the web tabs so they pad their own content.
 */
data class ApplyWindowInsetsBean(
    val view: View,
    val insets: WindowInsetsCompat,
)
