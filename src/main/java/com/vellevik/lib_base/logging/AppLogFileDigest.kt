/*
 * Computes a file's SHA-256 digest as lower-case hex, reading the file in 8 KiB chunks so it never
 * has to fit in memory.
 */
package com.vellevik.lib_base.logging

import java.io.File
import java.security.MessageDigest

internal object AppLogFileDigest {
    /**
     * Lower-case hex SHA-256 of the file's bytes.
     */
    fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            var read = input.read(buffer)
            while (read >= 0) {
                digest.update(buffer, 0, read)
                read = input.read(buffer)
            }
        }
        // %02x keeps leading zeros, so the result is always 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
