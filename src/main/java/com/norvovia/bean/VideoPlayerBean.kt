/*
 * Carries a video link, a title and an orientation flag as a Serializable value.
 */
package com.norvovia.bean

import java.io.Serializable

data class VideoPlayerBean @JvmOverloads constructor(
    val videoLink: String? = null,
    val title: String? = null,
    val isHorizontalScreen: Boolean? = null,
) : Serializable
