/*
 * Upload exception with a fixed message and an optional cause, which may be null.
 */
package com.vellevik.lib_base.logging

class AppLogUploadUncertainException(cause: Throwable? = null) : IllegalStateException("上次 COS 结果未保存，请联系研发核实", cause)
