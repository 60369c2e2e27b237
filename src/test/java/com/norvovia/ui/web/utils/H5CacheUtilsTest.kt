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
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * The H5 cache engine on a storage of its own (the app's storage moves files with Os.rename, which
 * Robolectric does not carry out; this one moves them with File.renameTo).
 */
@RunWith(RobolectricTestRunner::class)
class H5CacheUtilsTest {
    private val server = MockWebServer()
    private val context = RuntimeEnvironment.getApplication()
    private val storage = H5CacheStorage(File(context.cacheDir, "h5cache-test"), rename = { from, to -> from.renameTo(to) })
    private val storageProvider = { storage }
    private val enabled = { true }

    @Before
    fun start() = server.start()

    @After
    fun stop() = server.shutdown()

    private fun request(path: String, headers: Map<String, String> = emptyMap()) =
        H5ResourceRequest(Uri.parse(server.url(path).toString()), "GET", headers, isForMainFrame = false)

    /** The cache is filled in the background; waits (at most 5 s) for [lookup] to answer from it. */
    private fun awaitCached(lookup: () -> H5ResourceResponse?): H5ResourceResponse {
        val deadline = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < deadline) {
            lookup()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("not served from the cache")
    }

    @Test
    fun aStaticResourceIsLoadedOnceThenServedFromTheCache() {
        server.enqueue(MockResponse().setBody("console.log('app')"))
        val script = request("/static/app.js")
        assertEquals(true, StaticResourceCache.canHandle(script))

        assertNull(StaticResourceCache.handle(context, script, storageProvider, enabled))
        val cached = awaitCached { StaticResourceCache.handle(context, script, storageProvider, enabled) }

        assertEquals("application/javascript", cached.mimeType)
        assertEquals(200, cached.statusCode)
        assertEquals("console.log('app')", cached.data.bufferedReader().readText())
        assertEquals(1, server.requestCount)
    }

    @Test
    fun pageDataIsServedFromTheCacheOnlyWhileThePageAllowsIt() {
        runBlocking { ServerDataCacheUtils.prepareAsync(storageProvider).await() }
        server.enqueue(MockResponse().setBody("""{"code":0,"data":"rooms"}"""))
        val data = request("/api/rooms", mapOf("Accept" to "application/json"))
        val helper = H5CacheServerDataSwitchHelper(useCache = true, allowFirstRefresh = true)
        fun lookup() = ServerDataCacheUtils.intercept(data, storageProvider, enabled, helper)

        assertNull(lookup())
        val cached = awaitCached(::lookup)
        assertEquals("application/json", cached.mimeType)
        assertEquals("""{"code":0,"data":"rooms"}""", cached.data.bufferedReader().readText())

        // The data was fetched with the user's cookies: a page of another site may not read it, the app's own may.
        fun allowedOrigin(origin: String): String? {
            server.enqueue(MockResponse().setBody("""{"code":0,"data":"rooms"}"""))
            val response = ServerDataCacheUtils.intercept(
                request("/api/rooms", mapOf("Accept" to "application/json", "Origin" to origin)), storageProvider, enabled, helper
            )!!
            response.data.close()
            return response.responseHeaders["Access-Control-Allow-Origin"]
        }
        assertNull(allowedOrigin("https://other.example"))
        assertEquals("https://m.first-party-one.example", allowedOrigin("https://m.first-party-one.example"))

        // A pull-to-refresh turns the cache off for the page: the data comes from the network again.
        helper.setSwitching(false)
        assertNull(lookup())
    }
}
