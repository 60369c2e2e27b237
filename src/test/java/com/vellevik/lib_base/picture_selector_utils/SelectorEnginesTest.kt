/*
 * Checks the two file engines handed to the picture selector. UriToFileTransformEngine runs on a
 * background thread. It must copy a picked file into a UriToFile directory, under a name built
 * from 32 hex digits that depend only on the content, and reuse an existing copy for identical
 * bytes. ImageFileCompressEngine must write a smaller JPEG under a compress_ name for a large
 * image and report a GIF's own path unchanged. Results arrive through callbacks, so the tests wait
 * on a future or pump the main looper.
 */
package com.vellevik.lib_base.picture_selector_utils

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class SelectorEnginesTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun file(name: String, bytes: ByteArray) = File(app.cacheDir, name).apply { writeBytes(bytes) }

    /** Runs the engine off the main thread, as the selector does, and returns what it reported. */
    private fun transform(path: String, mimeType: String): String? {
        // The engine's callback completes this future, and get blocks the test thread until then.
        val result = CompletableFuture<String?>()
        Thread {
            UriToFileTransformEngine.getInstance().onUriToFileAsyncTransform(app, path, mimeType) { _, out ->
                result.complete(out)
            }
        }.start()
        return result.get()
    }

    @Test
    fun aPickedFileIsCopiedOnceUnderItsContentHash() {
        // Seeded random bytes keep the content, and with it the name, the same on every run.
        val bytes = Random(1).nextBytes(4096)
        val first = file("first.mp4", bytes)
        val sameContent = file("second.mp4", bytes)

        val copy = File(transform(first.path, "video/mp4")!!)
        assertEquals("UriToFile", copy.parentFile!!.name)
        // The name is VID_ for a video, then 32 lowercase hex digits, then the mp4 extension.
        assertTrue(copy.name.matches(Regex("VID_[0-9a-f]{32}\\.mp4")))
        assertArrayEquals(bytes, copy.readBytes())

        // Marks the copy so the next call can be seen not to rewrite it.
        copy.setLastModified(0)
        // The same bytes under another file name map to the same copy, and the unchanged timestamp
        // shows it was reused.
        assertEquals(copy.path, transform(sameContent.path, "video/mp4"))
        assertEquals(0, copy.lastModified())
        // Different content gets a different path.
        assertNotEquals(copy.path, transform(file("other.jpg", Random(2).nextBytes(4096)).path, "image/jpeg"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun largeImagesAreCompressedUnderANewNameAndGifsAreLeftAlone() {
        val random = Random(3)
        // Random opaque pixels compress poorly, so the JPEG ends up over 100 KB, as the assertion
        // below requires.
        val pixels = IntArray(800 * 800) { random.nextInt() or 0xFF000000.toInt() }
        val jpeg = File(app.cacheDir, "large.jpg")
        jpeg.outputStream().use {
            Bitmap.createBitmap(pixels, 800, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, it)
        }
        assertTrue(jpeg.length() > 100 * 1024)
        // A GIF header followed by 200 KB of random bytes; the engine must report it unchanged.
        val gif = file("large.gif", "GIF89a".toByteArray() + Random(4).nextBytes(200 * 1024))

        val results = ConcurrentHashMap<String, String>()
        // A null output is stored as "failed", so the map still fills and the wait loop ends.
        ImageFileCompressEngine.getInstance().onStartCompress(app, arrayListOf(Uri.fromFile(jpeg), Uri.fromFile(gif))) { src, out ->
            results[src] = out ?: "failed"
        }
        val deadline = System.currentTimeMillis() + 10_000
        while (results.size < 2 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }

        val compressed = File(results.getValue(jpeg.path))
        assertTrue(compressed.name, compressed.name.matches(Regex("compress_\\w+\\.jpg")))
        // The output must be non-empty and smaller than the source.
        assertTrue(compressed.length() in 1 until jpeg.length())
        // A GIF is reported under its own path.
        assertEquals(gif.path, results.getValue(gif.path))
    }
}
