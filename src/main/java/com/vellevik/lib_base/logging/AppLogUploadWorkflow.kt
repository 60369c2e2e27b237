/*
 * Uploads one account's log package in two remote steps: the file through transport.uploadFile,
 * then its metadata through transport.sendLog. It then deletes the local package and the listed
 * segment files. Progress is kept in a per-account pending JSON file and mirrored in a
 * process-wide cache, so a retry resumes at the first step with no recorded result. The phase
 * moves from absent or "prepared" through "cos_in_flight" and "cos_uploaded" to "indexed". Before
 * each remote step and before cleanup, the current account is checked against the snapshot's uid.
 */
package com.vellevik.lib_base.logging

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * currentUid is read again before every step, and status receives progress messages.
 */
internal class AppLogUploadWorkflow(
    private val directory: File,
    private val transport: LogUploader,
    private val currentUid: () -> String?,
    private val snapshot: suspend () -> AppLogPackage,
    private val status: (String) -> Unit = {},
    private val zbId: Long = 0
) {
    private val gson = Gson()

    // Returns the final metadata: the snapshot manifest plus uploadId, sizeBytes, sha256, zbId,
    // url and objectKey.
    suspend fun upload(snapshotUid: String): Map<String, Any?> {
        requireSameAccount(snapshotUid)
        directory.mkdirs()
        // The pending file name is the lowercase hex SHA-256 of the uid, giving each account its
        // own state; the first 24 hex characters later form the segment prefix.
        val accountHash = MessageDigest.getInstance("SHA-256")
            .digest(snapshotUid.toByteArray()).joinToString("") { "%02x".format(it) }
        val pending = File(directory, "$accountHash.pending.json")
        // The cache is read before the file, so a result recorded after a remote step is reused
        // even if the write that followed it failed.
        val state: MutableMap<String, Any?> = pendingCache[pending.absolutePath]?.toMutableMap()
            ?: if (pending.exists()) {
                val stored = JsonParser.parseString(pending.readText()).asJsonObject
                // Loading a state that belongs to another uid throws instead of reusing it.
                check(stored["uid"].asString == snapshotUid)
                @Suppress("UNCHECKED_CAST")
                (gson.fromJson(stored, Map::class.java) as Map<String, Any?>).toMutableMap()
            } else {
                status("准备日志")
                val logPackage = snapshot()
                // snapshot suspends, so the account is checked again before its package is
                // recorded.
                requireSameAccount(snapshotUid)
                val manifest = (logPackage.manifest + mapOf(
                    "uploadId" to logPackage.uploadId,
                    "sizeBytes" to logPackage.file.length(),
                    "sha256" to logPackage.sha256,
                    "zbId" to zbId.coerceAtLeast(0).toString()
                ))
                mutableMapOf("uid" to snapshotUid, "file" to logPackage.file.name, "metadata" to manifest)
            }
        // Persisting here records a fresh snapshot before anything is sent.
        writePending(pending, state)
        @Suppress("UNCHECKED_CAST")
        var metadata = (state["metadata"] as Map<String, Any?>).toMutableMap()
        if (metadata["url"] == null) {
            // A previous attempt may have reached COS without recording the result.
            if (state["phase"] == "cos_in_flight") throw AppLogUploadUncertainException()
            requireSameAccount(snapshotUid)
            status("上传 COS")
            val fileName = state["file"] as String
            // Rejects names with path parts; for example, "../a.log" has the name "a.log", so the
            // check fails.
            check(File(fileName).name == fileName)
            val localFile = File(directory, fileName)
            check(localFile.isFile && AppLogFileDigest.sha256(localFile) == metadata["sha256"]) { "待上传日志文件缺失或损坏" }
            try {
                // When the transport reports its target, the phase becomes cos_in_flight and is
                // persisted. After a crash, the check above then raises
                // AppLogUploadUncertainException instead of sending the file again.
                val result = transport.uploadFile(localFile, snapshotUid) { target ->
                    requireSameAccount(snapshotUid)
                    state["phase"] = "cos_in_flight"
                    state["uploadTarget"] = mapOf("url" to target.url, "objectKey" to target.objectKey)
                    writePending(pending, state)
                }
                metadata = (metadata + mapOf("url" to result.url, "objectKey" to result.objectKey)).toMutableMap()
                state["metadata"] = metadata
                state["phase"] = "cos_uploaded"
                state.remove("uploadTarget")
                pendingCache[pending.absolutePath] = state.toMap()
                status("保存 COS 上传结果")
                writePending(pending, state)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: AppLogUploadRejectedException) {
                // A rejection returns the state to "prepared", so the next call uploads the file
                // again.
                state["phase"] = "prepared"
                state.remove("uploadTarget")
                writePending(pending, state)
                throw exception
            } catch (exception: Exception) {
                // Failures after the in-flight mark are reported as uncertain, because the file
                // may have arrived; earlier failures are rethrown unchanged.
                if (state["phase"] == "cos_in_flight") throw AppLogUploadUncertainException(exception)
                throw exception
            }
        }
        if (state["phase"] != "indexed") {
            requireSameAccount(snapshotUid)
            status("提交 ES 索引")
            transport.sendLog(metadata, snapshotUid)
            state["phase"] = "indexed"
            // The cache is updated before the file, so a failed write still lets a retry in this
            // process skip sendLog.
            pendingCache[pending.absolutePath] = state.toMap()
            status("清理上传状态")
            writePending(pending, state)
        }
        requireSameAccount(snapshotUid)
        status("清理上传状态")
        // The prefix is the first 24 hex characters followed by "-".
        cleanupSegments("${accountHash.take(24)}-", metadata)
        val packageName = state["file"] as? String ?: error("待清理日志包名称缺失")
        check(File(packageName).name == packageName && packageName.endsWith(".log")) { "待清理日志包名称不合法" }
        deleteLocalFile(File(directory, packageName))
        // The pending file is deleted last, so a failed cleanup leaves the phase at "indexed" and
        // a retry only repeats the cleanup.
        check(pending.delete()) { "索引已提交，但本地状态清理失败" }
        pendingCache.remove(pending.absolutePath)
        status("上传成功")
        return metadata
    }

    private fun writePending(pending: File, state: MutableMap<String, Any?>) {
        // The state is written to a .tmp sibling and then renamed over the pending file; a failed
        // rename throws.
        val temporary = File(directory, "${pending.name}.tmp")
        temporary.writeText(gson.toJson(state))
        if (!temporary.renameTo(pending)) error("无法保存上传状态")
    }

    // A blank uid never passes, even if currentUid also returns a blank value.
    private fun requireSameAccount(uid: String) { check(uid.isNotBlank() && uid == currentUid()) { "账号已变化，请重新上传" } }

    private fun cleanupSegments(prefix: String, metadata: Map<String, Any?>) {
        // Without a "files" entry, no segments are deleted.
        val rawFiles = metadata["files"] ?: return
        val files = rawFiles as? List<*> ?: error("已上传日志段清单格式不正确")
        // Every entry is validated before any deletion, so one bad entry leaves all segments in
        // place.
        val entries = files.map {
            val entry = it as? Map<*, *> ?: error("已上传日志段清单格式不正确")
            val name = entry["name"] as? String ?: error("已上传日志段名称缺失")
            check(name.startsWith(prefix) && name.endsWith(".jsonl") && File(name).name == name && !name.contains('/') && !name.contains('\\')) { "已上传日志段名称不合法" }
            val size = entry["sizeBytes"] as? Number ?: error("已上传日志段大小缺失")
            val digest = entry["sha256"] as? String ?: error("已上传日志段校验值缺失")
            // Gson reads 1024 as 1024.0, which passes the check; 10.5 or 0 fails it.
            check(size.toLong() > 0 && size.toDouble() == size.toLong().toDouble() && digest.matches(Regex("[a-fA-F0-9]{64}"))) { "已上传日志段校验信息不合法" }
            UploadedSegment(File(directory, name), size.toLong(), digest)
        }
        entries.forEach {
            validateCleanupPath(it.file)
            // A missing segment passes; an existing one must still match its recorded size and
            // digest, compared case-insensitively.
            check(!it.file.exists() || it.file.length() == it.size && AppLogFileDigest.sha256(it.file).equals(it.sha256, true)) { "已上传日志段已变化，保留原文件" }
            validateCleanupPath(File(it.file.path + ".meta"))
            validateCleanupPath(File(it.file.path + ".recovery"))
        }
        entries.forEach { deleteLocalFile(it.file); deleteLocalFile(File(it.file.path + ".meta")); deleteLocalFile(File(it.file.path + ".recovery")) }
    }

    private fun validateCleanupPath(file: File) {
        // The canonical parent must be the directory itself, and the path must not be a symlink.
        check(file.canonicalFile.parentFile == directory.canonicalFile && !Files.isSymbolicLink(file.toPath())) { "待清理日志文件路径不合法" }
        check(!file.exists() || file.isFile) { "待清理日志路径不是文件" }
    }

    private fun deleteLocalFile(file: File) {
        validateCleanupPath(file)
        if (file.exists()) check(file.delete()) { "已上传日志的本地文件清理失败，请重试" }
    }

    private data class UploadedSegment(
        val file: File,
        val size: Long,
        val sha256: String
    )

    companion object {
        /**
         * Keyed by the absolute pending path and shared by every instance in the process.
         */
        private val pendingCache = ConcurrentHashMap<String, Map<String, Any?>>()
    }
}
