package com.norvovia.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A topic of the viewing history, a recommendation or a recognised share text: its live URL, room
 * and, for share texts, the URL to open.
 */
@Parcelize
data class HistoryTopicBean @JvmOverloads constructor(
    val liveUrl: String? = null,
    val zbId: String? = null,
    val url: String? = null,
    val title: String? = null,
    val cover: String? = null,
) : Parcelable
