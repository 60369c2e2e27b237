/*
 * Prepares a bitmap for sharing as a small in-memory JPEG thumbnail or as a PNG file under the
 * cache directory. Both shrink the source, keeping its aspect ratio, and throw rather than return
 * output over their byte limits.
 */
package com.vellevik.lib_base.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object WechatShareImages {
    private const val ONE_DAY_MILLIS = 24L * 60 * 60 * 1000
    private const val MAX_THUMB_BYTES = 32 * 1024
    private const val MAX_SHARE_BYTES = 25L * 1024 * 1024

    fun compressToJpeg(source: Bitmap): ByteArray {
        require(!source.isRecycled) { "图片已失效" }
        // Tries sides of 256, 128, 64 and so on down to 1, and at each size qualities 85 to 40,
        // returning the first JPEG of at most 32 KiB.
        var maxSide = 256
        while (maxSide >= 1) {
            val (targetWidth, targetHeight) = computeScaledSize(source, maxSide)
            // RGB_565 has no alpha, so the canvas is filled white before the source is drawn over
            // it.
            val target = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.RGB_565)
            try {
                val canvas = Canvas(target)
                canvas.drawColor(Color.WHITE)
                canvas.drawBitmap(
                    source,
                    null,
                    Rect(0, 0, targetWidth, targetHeight),
                    Paint(Paint.FILTER_BITMAP_FLAG),
                )
                for (quality in intArrayOf(85, 70, 55, 40)) {
                    val output = ByteArrayOutputStream()
                    check(target.compress(Bitmap.CompressFormat.JPEG, quality, output))
                    val bytes = output.toByteArray()
                    if (bytes.size <= MAX_THUMB_BYTES) return bytes
                }
            } finally {
                // Each trial bitmap is recycled before the next size is tried, whether or not it
                // succeeded.
                target.recycle()
            }
            maxSide /= 2
        }
        error("无法生成微信缩略图")
    }

    fun saveShareImage(cacheDir: File, source: Bitmap): File {
        require(!source.isRecycled) { "图片已失效" }
        val directory = File(cacheDir, "wechat_share")
        if (!directory.isDirectory) {
            check(directory.mkdirs()) { "无法创建分享图片目录" }
        }
        val expiredBefore = System.currentTimeMillis() - ONE_DAY_MILLIS
        // Files untouched for over 24 hours are removed; a failed delete is ignored.
        directory.listFiles()
            ?.filter { it.isFile && it.lastModified() < expiredBefore }
            ?.forEach { it.delete() }

        val file = File(directory, "${UUID.randomUUID()}.png")
        val (targetWidth, targetHeight) = computeScaledSize(source, 2048)
        val target = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, true)
        try {
            FileOutputStream(file).use { output ->
                check(target.compress(Bitmap.CompressFormat.PNG, 100, output))
            }
            // An empty file also fails, and the catch removes the file before rethrowing.
            require(file.length() in 1..MAX_SHARE_BYTES) { "分享图片超过微信大小限制" }
        } catch (error: Exception) {
            file.delete()
            throw error
        } finally {
            // createScaledBitmap can return the source itself when no scaling is needed, and the
            // caller's bitmap must not be recycled.
            if (target !== source) {
                target.recycle()
            }
        }
        return file
    }

    private fun computeScaledSize(source: Bitmap, maxSide: Int): Pair<Int, Int> {
        // Scale never exceeds 1, so small images keep their size; e.g. 4000x1000 at 256 gives
        // 256x64.
        val scale = min(1.0, maxSide.toDouble() / maxOf(source.width, source.height))
        return max(1, (source.width * scale).roundToInt()) to
            max(1, (source.height * scale).roundToInt())
    }
}
