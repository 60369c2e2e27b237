package com.norvovia.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Reports a visit of a native page once it becomes visible, at most once per page and visit
 * context; a changed context reports the pages still visible again. The room comes from the
 * entry room when it is the current one, else from the server.
 */
internal class NativePageVisitReporter(
    private val scope: CoroutineScope,
    private val contextProvider: () -> NativeVisitContext,
    private val entryRoomProvider: () -> NativeVisitRoomInfo?,
    private val roomInfoFetcher: suspend (String) -> NativeVisitRoomInfo?,
    private val visitSubmitter: suspend (Map<String, String>) -> Boolean,
    private val logger: (String) -> Unit,
) {
    private val visiblePages = mutableSetOf<NativeVisitPage>()
    private val reported = mutableMapOf<NativeVisitPage, NativeVisitContext>()
    private val jobs = mutableMapOf<NativeVisitPage, Job>()
    private val jobContexts = mutableMapOf<NativeVisitPage, NativeVisitContext>()

    fun setPageVisible(page: NativeVisitPage, visible: Boolean) {
        if (visible) {
            visiblePages += page
            report(page)
        } else {
            visiblePages -= page
            jobs.remove(page)?.cancel()
        }
    }

    fun onContextChanged() {
        val context = contextProvider()
        visiblePages.forEach {
            if (jobContexts[it] != context) jobs.remove(it)?.cancel()
            report(it)
        }
    }

    private fun report(page: NativeVisitPage) {
        val context = contextProvider()
        val roomId = context.roomId
        if (roomId.isNullOrBlank() || reported[page] == context || jobs[page]?.isActive == true) return
        jobContexts[page] = context
        jobs[page] = scope.launch {
            val room = entryRoomProvider()?.takeIf { it.liveId == roomId } ?: roomInfoFetcher(roomId)
            if (room == null) {
                logger("visit $page skipped: no room info for $roomId")
                return@launch
            }
            // The context may have moved on while the room was fetched; the next change reports again.
            if (contextProvider() != context) return@launch
            val params = mapOf(
                "zbid" to (room.liveId ?: roomId),
                "generalizeShopId" to (room.generalizeShopId ?: 0).toString(),
                "pageType" to page.name.lowercase(),
                "userId" to context.userId,
                "isLogin" to context.isLogin.toString()
            )
            val submitted = runCatching { visitSubmitter(params) }.getOrDefault(false)
            if (submitted) reported[page] = context
            logger("visit $page room=${params["zbid"]} submitted=$submitted")
        }
    }
}
