/*
 * Discards every callback; the four-argument onDnsResolved and onDirectConnectFallback fall back
 * to interface defaults that also do nothing.
 */
package com.vellevik.lib_base.network

import java.net.InetAddress

object NoOpNetworkRecoveryReporter : NetworkRecoveryReporter {
    override fun onDnsResolved(hostname: String, source: String, addresses: List<InetAddress>) = Unit

    override fun onDnsRecovery(event: DnsRecoveryEvent) = Unit

    override fun onSslFallback(event: SslFallbackEvent) = Unit
}
