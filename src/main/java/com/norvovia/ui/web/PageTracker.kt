/*
 * Tracks page navigation under one random ID per tracker, keeping a sequence counter, the current
 * URL and the previous URL, and returns them as a map snapshot.
 */
package com.norvovia.ui.web

import java.util.UUID

class PageTracker {
    data class Page(
        val sequence: Long = 0L,
        val url: String? = null,
        val previousUrl: String? = null
    )

    private val pageId = UUID.randomUUID().toString()

    @Volatile
    private var page = Page()

    fun toMap(): Map<String, Any?> = page.let {
        mapOf(
            "pageId" to pageId,
            "pageSequence" to it.sequence,
            "currentUrl" to it.url,
            "previousUrl" to it.previousUrl
        )
    }

    /**
     * Reads page once, then replaces it whole; the first call yields sequence 1 with previousUrl
     * null, and a URL longer than 8192 characters is cut before it is stored.
     */
    fun nextPage(url: String?): Map<String, Any?> {
        val current = page
        page = Page(
            sequence = current.sequence + 1L,
            url = url?.take(8192),
            previousUrl = current.url
        )
        return toMap()
    }
}
