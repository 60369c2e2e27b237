package com.vellevik.lib_base.utils

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Draws QR codes (ZXing's encoder), off the main thread.
 */
object QrCodeUtils {

    /**
     * A black-on-white QR code of [content], [size] pixels square, UTF-8 encoded.
     */
    suspend fun createQrCodeBitmap(content: String, size: Int = 600): Bitmap = withContext(Dispatchers.Default) {
        val matrix = QRCodeWriter().encode(
            content, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8")
        )
        val pixels = IntArray(size * size) { i -> if (matrix.get(i % size, i / size)) Color.BLACK else Color.WHITE }
        Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }
}
