package com.norvovia.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A topic of the viewing history, a recommendation or a recognised share text: its live URL, room
 * and, for share texts, the URL to open. As the match of a scanned link it also tells whether the
 * link belongs to another room, and that room's name.
 */
@Parcelize
data class HistoryTopicBean @JvmOverloads constructor(
    var liveUrl: String? = null,
    var zbId: String? = null,
    val url: String? = null,
    val title: String? = null,
    val cover: String? = null,
    val isDifferentZb: String? = null,
    val zbName: String? = null,
) : Parcelable
