package com.norvovia.utils

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Answers each request by the first path prefix it starts with (404 for none), since the app
 * sends some of its requests in parallel.
 */
fun MockWebServer.route(vararg answers: Pair<String, String>) {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse =
            answers.firstOrNull { request.path!!.startsWith(it.first) }
                ?.let { MockResponse().setBody(it.second) }
                ?: MockResponse().setResponseCode(404)
    }
}


/**
 * Topic links opened within two seconds of the last one are ignored; the time of the last one is
 * kept across tests while each test's clock starts anew, so it is set back here.
 */
fun forgetLastLinkClick() {
    IntentUtils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, -10_000L)
}
