package com.vellevik.lib_base.logging

import java.io.File

/**
 * Both methods are suspend functions, so to Java each takes a Continuation; uploadFile also
 * reports its result through the callback.
 */
interface LogUploader {

    suspend fun sendLog(data: Map<String, Any?>, station: String)

    suspend fun uploadFile(file: File, name: String, callback: (UploadedObject) -> Unit): UploadedObject
}
