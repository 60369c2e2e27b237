/*
 * Builds the Dns for app traffic and decides which hosts count as first party. createDns wraps two
 * DNS-over-HTTPS resolvers in a FirstPartyDns, with fixed source names and the telemetry reporter.
 * Both resolvers share one OkHttp client that resolves through the given system Dns.
 */
package com.vellevik.lib_base.network

import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

object FirstPartyNetworkPolicy {
    private const val DOH_CALL_TIMEOUT_SECONDS = 8L
    private const val DOH_CONNECT_TIMEOUT_SECONDS = 5L

    /**
     * isFirstPartyHost compares these against lowercased hostnames with the trailing dot removed,
     * so entries must be lowercase and have no trailing dot.
     */
    private val firstPartySuffixes = setOf(
        "first-party-one.example",
        "first-party-two.example"
    )

    fun createDns(systemDns: Dns = Dns.SYSTEM): Dns {
        // Only production build flavors use DoH resolution.
        if (!"sampleProd".endsWith("Prod")) {
            return systemDns
        }

        // The DoH client looks up its own endpoints with systemDns rather than the returned Dns,
        // so endpoint lookups cannot loop back into FirstPartyDns; each query is capped at 8
        // seconds.
        val dohClient = OkHttpClient.Builder()
            .dns(systemDns)
            .callTimeout(DOH_CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .connectTimeout(DOH_CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(DOH_CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(DOH_CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()

        return FirstPartyDns(
            dohResolvers = listOf(
                DnsOverHttps.Builder()
                    .client(dohClient)
                    .url(NetworkHostSetting.url("https://dns.alidns.com/dns-query").toHttpUrl())
                    .bootstrapDnsHosts(
                        NetworkHostSetting.addresses(
                            ipv4Address(223, 5, 5, 5),
                            ipv4Address(223, 6, 6, 6)
                        )
                    )
                    .includeIPv6(true)
                    .post(true)
                    .build(),
                DnsOverHttps.Builder()
                    .client(dohClient)
                    .url(NetworkHostSetting.url("https://doh.pub/dns-query").toHttpUrl())
                    .includeIPv6(true)
                    .post(true)
                    .build()
            ),
            systemDns = systemDns,
            isFirstPartyHost = ::isFirstPartyHost,
            dohResolverNames = listOf("ali_doh", "tencent_doh"),
            reporter = NetworkRecoveryTelemetry
        )
    }

    fun isFirstPartyHost(hostname: String): Boolean {
        // Example: "API.First-Party-One.Example." becomes "api.first-party-one.example" and
        // matches through the dot-prefixed check, while "xfirst-party-one.example" fails because a
        // dot must precede the suffix.
        val normalizedHost = hostname.trimEnd('.').lowercase()
        return firstPartySuffixes.any { suffix ->
            normalizedHost == suffix || normalizedHost.endsWith(".$suffix")
        }
    }

    private fun ipv4Address(a: Int, b: Int, c: Int, d: Int): InetAddress {
        return InetAddress.getByAddress(
            byteArrayOf(a.toByte(), b.toByte(), c.toByte(), d.toByte())
        )
    }
}
