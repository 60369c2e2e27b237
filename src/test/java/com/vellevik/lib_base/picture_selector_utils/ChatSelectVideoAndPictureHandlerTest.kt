/*
 * Checks how ChatSelectVideoAndPictureHandler turns picked LocalMedia into VideoAndImageUri
 * results. The five items are an original image, a plain image, a video with a sandbox copy and an
 * existing compressed copy, a deleted file and an audio file. Only the first three come back, each
 * pointing at the file the handler prefers. The handler reports asynchronously, so the test pumps
 * the main looper until the callback fires or ten seconds pass.
 */
package com.vellevik.lib_base.picture_selector_utils

import android.net.Uri
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.luck.picture.lib.entity.LocalMedia
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatSelectVideoAndPictureHandlerTest {

    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    /**
     * Writes a real file whose content is its own name, so different files hold different bytes.
     */
    private fun file(name: String) = File(activity.cacheDir, name).apply { writeText(name) }

    private fun media(mime: String, path: String, setUp: LocalMedia.() -> Unit = {}) =
        LocalMedia().apply {
            mimeType = mime
            this.path = path
            setUp()
        }

    @Test
    fun eachPickedItemResolvesToItsBestExistingFile() {
        val original = file("original.jpg")
        val plain = file("plain.png")
        val sandboxed = file("sandboxed.mp4")
        // Lowercase hex MD5 of the sandbox file's bytes; the handler finds the compressed video
        // under this name.
        val md5 = MessageDigest.getInstance("MD5").digest(sandboxed.readBytes()).joinToString("") { "%02x".format(it) }
        // This file is expected as the video's compressedPath.
        val compressed = File(FileUtils.getExternalChildDirPath("VideoCompress"), "Compress_$md5.mp4").apply { writeText("c") }
        // Both the deleted image, which was never written, and the audio item must be missing from
        // the result.
        val picked = arrayListOf(
            media("image/jpeg", file("shown.jpg").path) {
                // With isOriginal set, originalPath wins over the shown path, and size 7 carries
                // into the result.
                isOriginal = true
                originalPath = original.path
                size = 7
            },
            media("image/png", plain.path),
            media("video/mp4", file("gallery.mp4").path) { sandboxPath = sandboxed.path },
            media("image/jpeg", File(activity.cacheDir, "deleted.jpg").path),
            media("audio/mpeg", file("voice.mp3").path),
        )

        var result: List<VideoAndImageUri>? = null
        ChatSelectVideoAndPictureHandler.handlerSelectResult(activity, picked) { result = it }
        val deadline = System.currentTimeMillis() + 10_000
        // Robolectric runs main-looper work only when the looper is idled, so the loop idles it
        // until a result arrives.
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }

        assertEquals(listOf(original, plain, sandboxed).map { Uri.fromFile(it) }, result!!.map { it.uri })
        // The whole result for the original image, with size 7 and the mime type kept.
        assertEquals(VideoAndImageUri(Uri.fromFile(original), true, 7, null, "image/jpeg", null), result!![0])
        // Only the video gets a compressed path.
        assertEquals(listOf(null, null, compressed.path), result!!.map { it.compressedPath })
    }
}
