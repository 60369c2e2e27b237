/*
 * A reporter for DNS and fallback outcomes; only onDnsRecovery and onSslFallback must be
 * implemented. The four-argument onDnsResolved delegates to the three-argument one, so either can
 * be overridden.
 */
package com.vellevik.lib_base.network

import java.net.InetAddress

interface NetworkRecoveryReporter {
    fun onDnsResolved(hostname: String, source: String, addresses: List<InetAddress>) = Unit

    fun onDnsResolved(
        hostname: String,
        source: String,
        addresses: List<InetAddress>,
        detail: String?
    ) {
        onDnsResolved(hostname, source, addresses)
    }

    fun onDnsRecovery(event: DnsRecoveryEvent)

    fun onDirectConnectFallback(event: DirectConnectFallbackEvent) = Unit

    fun onSslFallback(event: SslFallbackEvent)
}
