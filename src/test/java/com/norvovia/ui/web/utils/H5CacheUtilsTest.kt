package com.norvovia.ui.web.utils

import android.net.Uri
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class H5CacheUtilsTest {
    private val server = MockWebServer()

    @Before
    fun start() = server.start()

    @After
    fun stop() = server.shutdown()

    private fun request(path: String, headers: Map<String, String> = emptyMap()) =
        H5ResourceRequest(Uri.parse(server.url(path).toString()), "GET", headers, isForMainFrame = false)

    /** The cache is filled in the background; waits (at most 5 s) for the request to be served from it. */
    private fun awaitCached(request: H5ResourceRequest, helper: H5CacheServerDataSwitchHelper): H5ResourceResponse {
        val deadline = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < deadline) {
            H5CacheUtils.interceptRequest(request, helper)?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("not cached: ${request.uri}")
    }

    @Test
    fun aStaticResourceIsLoadedOnceThenServedFromTheCache() {
        server.enqueue(MockResponse().setBody("console.log('app')"))
        val script = request("/static/app.js")
        val helper = H5CacheServerDataSwitchHelper(useCache = false, allowFirstRefresh = false)

        assertNull(H5CacheUtils.interceptRequest(script, helper))
        val cached = awaitCached(script, helper)

        assertEquals("application/javascript", cached.mimeType)
        assertEquals(200, cached.statusCode)
        assertEquals("console.log('app')", cached.data.bufferedReader().readText())
        assertEquals(1, server.requestCount)
    }

    @Test
    fun pageDataIsServedFromTheCacheOnlyWhileThePageAllowsIt() {
        runBlocking { H5CacheUtils.getStorageAsync().await() }
        server.enqueue(MockResponse().setBody("""{"code":0,"data":"rooms"}"""))
        val data = request("/api/rooms", mapOf("Accept" to "application/json"))
        val helper = H5CacheServerDataSwitchHelper(useCache = true, allowFirstRefresh = true)

        assertNull(H5CacheUtils.interceptRequest(data, helper))
        val cached = awaitCached(data, helper)
        assertEquals("application/json", cached.mimeType)
        assertEquals("""{"code":0,"data":"rooms"}""", cached.data.bufferedReader().readText())

        // A pull-to-refresh turns the cache off for the page: the data comes from the network again.
        helper.setSwitching(false)
        server.enqueue(MockResponse().setBody("""{"code":0,"data":"new"}"""))
        assertNull(H5CacheUtils.interceptRequest(data, helper))
    }
}
