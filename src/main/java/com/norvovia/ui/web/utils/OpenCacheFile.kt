package com.norvovia.ui.web.utils

import java.io.FileInputStream

/**
 * 已打开的缓存文件输入流及其长度。
 */
data class OpenCacheFile(
    val input: FileInputStream,
    val length: Long,
)
