/*
 * Numbers a web view's navigations and decides, for each one, whether a matched host should be
 * logged and whether a prompt is due. beginNavigation resets the per-navigation state and advances
 * the generation, and decide records hosts against it. close makes later calls fail and
 * invalidates any generation already handed out.
 */
package com.norvovia.ui.web.utils

internal class NavigationDecider {
    data class Decision(
        val match: WebDomainRules.Match?,
        val log: Boolean,
        val prompt: Boolean,
        val generation: Long
    )

    var generation = 0L
        private set
    private var pending = false
    private var closed = false
    private val seenUrls = mutableSetOf<String>()

    @Synchronized
    fun beginNavigation(url: String? = null): Boolean {
        if (closed) return false
        val trimmedUrl = url?.trimStart()
        // javascript: URLs don't start a navigation, so the generation and seen hosts stay as they
        // were.
        if (trimmedUrl?.startsWith("javascript:", true) == true) return false
        generation += 1
        pending = false
        seenUrls.clear()
        return true
    }

    @Synchronized
    fun decide(url: String?, rules: WebDomainRules): Decision? {
        if (closed) return null
        val match = rules.matchHost(url)
        // Once pending is set, later calls return a decision even without a match, with prompt
        // false and log false.
        if (match == null && !pending) return null
        val prompt = !pending
        pending = true
        val first = match != null && seenUrls.add(match.host)
        // prompt 只在本次导航的首个决策时为 true；同一 host 只记录一次。
        return Decision(match, first, prompt, generation)
    }

    @Synchronized fun close() {
        closed = true
        // Bumping the generation makes decisions already returned fail isCurrentGeneration.
        generation += 1
    }
    val isPending: Boolean get() = pending
    @Synchronized fun hasPendingDecision(): Boolean = pending
    @Synchronized fun isCurrentGeneration(expectedGeneration: Long): Boolean =
        !closed && generation == expectedGeneration
}
