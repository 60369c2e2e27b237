/*
 * Resolves hostnames for OkHttp. Names accepted by isFirstPartyHost go through an ordered chain of
 * DNS-over-HTTPS resolvers and then the system resolver; other names go straight to the system
 * resolver. lookup walks the chain until a source returns a non-empty list, and records a
 * DnsFailure for each source that threw or returned nothing. Successes and recoveries are passed
 * to the reporter, whose own exceptions are swallowed.
 */
package com.vellevik.lib_base.network

import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns

/**
 * dohResolverNames pairs with dohResolvers by index and labels each source in reports; by default,
 * three resolvers are named doh_1, doh_2 and doh_3.
 */
class FirstPartyDns(
    private val dohResolvers: List<Dns>,
    private val systemDns: Dns,
    private val isFirstPartyHost: (String) -> Boolean,
    private val dohResolverNames: List<String> = dohResolvers.indices.map { index -> "doh_${index + 1}" },
    private val reporter: NetworkRecoveryReporter = NoOpNetworkRecoveryReporter
) : Dns {
    init {
        // Names are read by resolver index, so a mismatch fails here at construction instead of
        // partway through a lookup.
        require(dohResolvers.size == dohResolverNames.size) {
            "Every DoH resolver must have a matching source name"
        }
    }

    override fun lookup(hostname: String): List<InetAddress> {
        // Non-first-party hosts get neither fallback nor reporting.
        if (!isFirstPartyHost(hostname)) {
            return systemDns.lookup(hostname)
        }

        val startedAt = System.nanoTime()
        val requestContext = NetworkRequestContext.currentRequest()
        val failures = mutableListOf<DnsFailure>()

        // Resolvers are tried in list order; the first non-empty answer returns at once and later
        // resolvers are never called.
        dohResolvers.forEachIndexed { index, resolver ->
            val source = dohResolverNames[index]
            try {
                val addresses = resolver.lookup(hostname)
                if (addresses.isNotEmpty()) {
                    reportSafely {
                        reporter.onDnsResolved(
                            hostname = hostname,
                            source = source,
                            addresses = addresses,
                            detail = requestContext
                        )
                    }
                    // Recovery is reported only when an earlier resolver failed; a first-try
                    // success sends only onDnsResolved.
                    if (failures.isNotEmpty()) {
                        reportSafely {
                            reporter.onDnsRecovery(
                                DnsRecoveryEvent(
                                    hostname = hostname,
                                    request = requestContext,
                                    failures = failures.toList(),
                                    finalSource = source,
                                    addresses = addresses,
                                    recovered = true,
                                    durationMs = elapsedMs(startedAt)
                                )
                            )
                        }
                    }
                    return addresses
                }
                // An empty answer counts as a failure, so the next source is tried instead of
                // returning no addresses.
                failures += DnsFailure(source, UnknownHostException("$hostname returned no addresses"))
            } catch (error: Exception) {
                failures += DnsFailure(source, error)
            }
        }

        // Reached only when every DoH resolver failed or the list is empty.
        try {
            val addresses = systemDns.lookup(hostname)
            if (addresses.isNotEmpty()) {
                reportSafely {
                    reporter.onDnsResolved(
                        hostname = hostname,
                        source = "system_dns",
                        addresses = addresses,
                        detail = requestContext
                    )
                }
                // Unlike the DoH branch, a system success always sends a recovery event listing
                // the failures that led here.
                reportSafely {
                    reporter.onDnsRecovery(
                        DnsRecoveryEvent(
                            hostname = hostname,
                            request = requestContext,
                            failures = failures.toList(),
                            finalSource = "system_dns",
                            addresses = addresses,
                            recovered = true,
                            durationMs = elapsedMs(startedAt)
                        )
                    )
                }
                return addresses
            }
            failures += DnsFailure(
                "system_dns",
                UnknownHostException("$hostname returned no system DNS addresses")
            )
        } catch (error: Exception) {
            failures += DnsFailure("system_dns", error)
        }

        reportSafely {
            reporter.onDnsRecovery(
                DnsRecoveryEvent(
                    hostname = hostname,
                    request = requestContext,
                    failures = failures.toList(),
                    finalSource = "none",
                    addresses = emptyList(),
                    recovered = false,
                    durationMs = elapsedMs(startedAt)
                )
            )
        }
        // Each failure is attached as suppressed in the order tried, so two DoH resolvers plus the
        // system resolver give three.
        val failure = UnknownHostException("All DNS resolvers failed for $hostname")
        failures.forEach { dnsFailure -> failure.addSuppressed(dnsFailure.exception) }
        throw failure
    }

    private fun elapsedMs(startedAt: Long): Long {
        // Integer division truncates: 2_500_000 ns reports 2 ms.
        return (System.nanoTime() - startedAt) / 1_000_000
    }

    // runCatching swallows any Throwable, so the reporter cannot replace the lookup result or
    // exception.
    private inline fun reportSafely(block: () -> Unit) {
        runCatching { block() }
    }
}
