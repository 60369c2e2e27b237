/*
 * Holds an upload id, its file, a sha256 string and a manifest map.
 */
package com.vellevik.lib_base.logging

import java.io.File

data class AppLogPackage(
    val uploadId: String,
    val file: File,
    val sha256: String,
    val manifest: Map<String, Any?>,
)
