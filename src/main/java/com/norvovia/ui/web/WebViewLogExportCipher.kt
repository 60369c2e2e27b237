/*
 * Writes an encrypted, authenticated stream: a header of magic bytes, a version byte and a random
 * IV, then AES-CTR ciphertext, then an HMAC-SHA256 tag over the header and the ciphertext. Both
 * keys are derived from the master key through HMAC. Call encrypt any number of times, then finish
 * exactly once, because only finish writes the tag.
 */
package com.norvovia.ui.web

import java.io.OutputStream
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class WebViewLogExportCipher(
    private val output: OutputStream,
    masterKey: ByteArray
) {
    private val cipher = Cipher.getInstance("AES/CTR/NoPadding")
    private val mac = Mac.getInstance("HmacSHA256")
    /**
     * Leaves one block of room beyond 8192 bytes, so encrypt calls of up to 8192 bytes fit; larger
     * chunks can fail with ShortBufferException.
     */
    private val buffer = ByteArray(cipher.blockSize + 8192)

    init {
        mac.init(SecretKeySpec(masterKey, mac.algorithm))
        // 由主密钥派生 AES 密钥与 HMAC 密钥
        val aesKey = mac.doFinal("webview-log-v1/aes".toByteArray(Charsets.US_ASCII))
        val macKey = mac.doFinal("webview-log-v1/hmac".toByteArray(Charsets.US_ASCII))
        // Re-keys mac with the derived key, so the tag never uses the master key directly.
        mac.init(SecretKeySpec(macKey, mac.algorithm))

        val iv = ByteArray(16)
        SecureRandom().nextBytes(iv)
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(aesKey, "AES"),
            IvParameterSpec(iv)
        )

        // 文件头：魔数 + 版本号 + IV，同时计入 MAC
        val header = "WVLG".toByteArray(Charsets.US_ASCII) + 1.toByte() + iv
        output.write(header)
        mac.update(header)
    }

    fun encrypt(bytes: ByteArray, length: Int = bytes.size) {
        writeOutput(cipher.update(bytes, 0, length, buffer, 0))
    }

    fun finish() {
        writeOutput(cipher.doFinal(buffer, 0))
        output.write(mac.doFinal())
    }

    fun writeOutput(count: Int) {
        if (count == 0) return
        output.write(buffer, 0, count)
        mac.update(buffer, 0, count)
    }
}
