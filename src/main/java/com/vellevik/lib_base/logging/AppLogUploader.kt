package com.vellevik.lib_base.logging

import com.google.gson.Gson
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.interfaces.RSAPublicKey
import java.security.spec.MGF1ParameterSpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

/**
 * Writes analytics events to per-account segment files (`<first 24 hex chars of sha256(uid)>-….jsonl`)
 * in [directory] and bundles an account's segments into one `<uploadId>.log` package.
 *
 * A segment's first line holds a fresh AES-256 key, wrapped with the RSA public key (OAEP, SHA-256)
 * and tagged with [keyId]; each later line is one event, AES-GCM encrypted with that key. All file
 * work runs on one thread, in the order the calls were made.
 */
internal class AppLogUploader(
    private val directory: File,
    private val keyId: String,
    private val key: RSAPublicKey,
) {
    private val gson = Gson()
    private val random = SecureRandom()
    private val writer = Executors.newSingleThreadExecutor { Thread(it, "AppLogWriter").apply { isDaemon = true } }
    private val pendingBytes = AtomicLong()

    // Touched only on the writer thread.
    private val openSegments = HashMap<String, Segment>()

    fun enqueue(uid: String, event: Map<String, Any?>): Boolean {
        val line = runCatching { gson.toJson(event).toByteArray(Charsets.UTF_8) }.getOrElse { return false }
        pendingBytes.addAndGet(line.size.toLong())
        writer.execute {
            // A write failure loses this event only; logging never throws into the app.
            runCatching { append(uid, line) }
            pendingBytes.addAndGet(-line.size.toLong())
        }
        return true
    }

    // The process is about to end, so the crash event is on disk before this returns.
    fun enqueueCrash(uid: String, event: Map<String, Any?>): Boolean =
        enqueue(uid, event) && runCatching { flushFuture().get(2, TimeUnit.SECONDS) }.isSuccess

    fun flushFuture(): CompletableFuture<Unit> = CompletableFuture.supplyAsync({ }, writer)

    // Events still waiting for the writer plus the segments on disk not yet uploaded.
    fun queuedBytes(): Long = pendingBytes.get() +
        directory.listFiles { file -> file.name.endsWith(".jsonl") }.orEmpty().sumOf { it.length() }

    fun buildPackage(owner: String, completeness: Map<String, Any?>): CompletableFuture<AppLogPackage> =
        CompletableFuture.supplyAsync({ writePackage(owner, completeness) }, writer)

    private fun writePackage(owner: String, completeness: Map<String, Any?>): AppLogPackage {
        // Later events of this account start a new segment, so the packaged ones stay as listed.
        openSegments.remove(owner)
        val prefix = "${accountPrefix(owner)}-"
        val segments = directory.listFiles { file -> file.name.startsWith(prefix) && file.name.endsWith(".jsonl") }
            .orEmpty()
            .sortedWith(FileNameComparator())
        check(segments.isNotEmpty()) { "暂无可上传日志" }
        val uploadId = UUID.randomUUID().toString()
        val manifest = mapOf(
            "schemaVersion" to 1,
            "uploadId" to uploadId,
            "owner" to owner,
            "keyId" to keyId,
            "createdAt" to System.currentTimeMillis(),
            "completeness" to completeness,
            "files" to segments.map {
                mapOf("name" to it.name, "sizeBytes" to it.length(), "sha256" to AppLogFileDigest.sha256(it))
            }
        )
        // The manifest line, then each segment as it stands, its key line first.
        val file = File(directory, "$uploadId.log")
        file.outputStream().use { output ->
            output.write((gson.toJson(manifest) + "\n").toByteArray(Charsets.UTF_8))
            segments.forEach { segment -> segment.inputStream().use { it.copyTo(output) } }
        }
        return AppLogPackage(uploadId, file, AppLogFileDigest.sha256(file), manifest)
    }

    private fun append(uid: String, line: ByteArray) {
        val segment = openSegments.getOrPut(uid) { openSegment(uid) }
        val iv = ByteArray(12).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, segment.key, GCMParameterSpec(128, iv))
        val record = mapOf("iv" to encode(iv), "data" to encode(cipher.doFinal(line)))
        segment.file.appendText(gson.toJson(record) + "\n")
    }

    private fun openSegment(uid: String): Segment {
        directory.mkdirs()
        val segmentKey = KeyGenerator.getInstance("AES").apply { init(256, random) }.generateKey()
        val rsa = Cipher.getInstance("RSA/ECB/OAEPPadding")
        rsa.init(
            Cipher.ENCRYPT_MODE, key,
            OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT)
        )
        val name = "${accountPrefix(uid)}-${System.currentTimeMillis()}-${UUID.randomUUID().toString().take(8)}.jsonl"
        val file = File(directory, name)
        file.writeText(gson.toJson(mapOf("keyId" to keyId, "key" to encode(rsa.doFinal(segmentKey.encoded)))) + "\n")
        return Segment(file, segmentKey)
    }

    private fun encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    // Matches the account hash that AppLogUploadWorkflow uses for its state file and segment names.
    private fun accountPrefix(uid: String): String = MessageDigest.getInstance("SHA-256")
        .digest(uid.toByteArray()).joinToString("") { "%02x".format(it) }.take(24)

    private class Segment(val file: File, val key: SecretKey)
}
