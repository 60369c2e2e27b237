/*
 * Holds a sink URL config whose expiry is judged by the server's clock, using the local creation
 * time to measure how many seconds have passed since the server's now.
 */
package com.norvovia.uploadtool

import java.util.Date

data class SinkConfigInfoUrlBean(
    val now: Long? = null,
    val ywSinkMd5: String? = null,
    val ywSinkExpires: Long? = null,
    val ywSinkUrl: String? = null,
    private val createTime: Long = Date().time
) {

    fun isExpired(): Boolean {
        val nowTime = now ?: 0
        val endTime = ywSinkExpires ?: 0
        val curTime = (Date().time - createTime) / 1000
        // For now=1000, expires=1100 and 45 s elapsed, 1000+45+60=1105 > 1100, so it counts as
        // expired, 60 s early.
        return (nowTime + curTime + 60) > endTime
    }
}
