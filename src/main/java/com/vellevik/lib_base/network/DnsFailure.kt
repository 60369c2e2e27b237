/*
 * Pairs a DNS lookup failure with the name of its source.
 */
package com.vellevik.lib_base.network

data class DnsFailure(
    val source: String,
    val exception: Exception,
)
