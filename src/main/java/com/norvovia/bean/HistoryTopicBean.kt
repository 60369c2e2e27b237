package com.norvovia.bean

/**
 * A topic of the viewing history, a recommendation or a recognised share text: its live URL, room
 * and, for share texts, the URL to open.
 */
data class HistoryTopicBean @JvmOverloads constructor(
    val liveUrl: String? = null,
    val zbId: String? = null,
    val url: String? = null,
    val title: String? = null,
    val cover: String? = null,
)
