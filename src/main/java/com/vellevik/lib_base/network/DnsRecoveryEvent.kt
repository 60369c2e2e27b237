/*
 * Summarises one hostname lookup: failures per source, the source finally used, its addresses and
 * the elapsed time.
 */
package com.vellevik.lib_base.network

import java.net.InetAddress

data class DnsRecoveryEvent(
    val hostname: String,
    val request: String?,
    val failures: List<DnsFailure>,
    val finalSource: String,
    val addresses: List<InetAddress>,
    val recovered: Boolean,
    val durationMs: Long,
)
