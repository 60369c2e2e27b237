package com.norvovia.bean

import android.view.View
import androidx.core.view.WindowInsetsCompat

/**
 * The window insets the home activity received on [view], handed on to its tab pages so each pads
 * itself for the system bars and the keyboard.
 */
data class ApplyWindowInsetsBean(val view: View, val insets: WindowInsetsCompat)
