/*
 * Holds an uploaded object's URL and object key, and data-class equality compares both.
 */
package com.vellevik.lib_base.logging

data class UploadedObject(
    val url: String,
    val objectKey: String
)
