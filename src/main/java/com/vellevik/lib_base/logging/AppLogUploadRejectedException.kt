/*
 * Exception that wraps the cause of an upload request that failed outright.
 */
package com.vellevik.lib_base.logging

class AppLogUploadRejectedException(cause: Throwable) : IllegalStateException("上传请求已明确失败", cause)
