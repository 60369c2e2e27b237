/*
 * Exercises FirstPartyNetworkPolicy's DNS and FirstPartySslFallbackInterceptor under Robolectric.
 * For DNS, a MockWebServer bound to the port of the lib_base.network.host property plays the DoH
 * resolvers, and a recording fake stands in for the system resolver. Those tests check which host
 * goes to which resolver, and that the system resolver answers when DoH fails. For TLS, the
 * server's certificate names only localhost. A first-party host is then retried on a lenient
 * fallback client and reported, while any other host fails.
 */
package com.vellevik.lib_base.network

import java.net.InetAddress
import javax.net.ssl.SSLPeerUnverifiedException
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirstPartyNetworkPolicyTest {

    /**
     * The policy treats this host as first-party; other.example is not first-party.
     */
    private val firstPartyHost = "api.first-party-one.example"
    private val server = MockWebServer()

    // Answers what the system resolver would; the DoH servers' own address stays loopback.
    private val systemLookups = mutableListOf<String>()
    private val systemDns = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            if (hostname == "127.0.0.1") return Dns.SYSTEM.lookup(hostname)
            systemLookups += hostname
            return listOf(InetAddress.getByAddress(hostname, byteArrayOf(127, 0, 0, 2)))
        }
    }

    @After
    fun stopServer() = server.shutdown()

    /** A DNS-over-HTTPS server on the port the build gives the resolvers (lib_base.network.host). */
    private fun startDohServer(answer: (RecordedRequest) -> MockResponse) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), System.getProperty("lib_base.network.host")!!.toHttpUrl().port)
    }

    /** The query echoed as a response, with one A record 10.1.2.3 for an A query and none for AAAA. */
    private fun dnsAnswer(request: RecordedRequest): MockResponse {
        // A DoH POST carries the raw DNS query as its body.
        val query = request.body.readByteArray()
        // A question ends with a two-byte type and a two-byte class, so the third byte from the
        // end is the type's low byte.
        val isA = query[query.size - 3].toInt() == 1
        // Keeps the query's two-byte id, writes the flags, one question and one or zero answers,
        // then copies the rest of the header and the question from byte 8 on.
        val body = Buffer().write(query, 0, 2).writeShort(0x8180).writeShort(1).writeShort(if (isA) 1 else 0)
            .write(query, 8, query.size - 8)
        if (isA) {
            // Appends the record with type 1, class 1, TTL 60, a data length of 4 and the address
            // 10.1.2.3.
            body.writeShort(0xC00C).writeShort(1).writeShort(1).writeInt(60).writeShort(4).write(byteArrayOf(10, 1, 2, 3))
        }
        return MockResponse().setHeader("Content-Type", "application/dns-message").setBody(body)
    }

    @Test
    fun firstPartyHostsResolveOverDohAndOthersThroughTheSystem() {
        startDohServer(::dnsAnswer)
        val dns = FirstPartyNetworkPolicy.createDns(systemDns)

        // The DoH answer comes back and the system resolver is never asked.
        assertEquals(listOf(InetAddress.getByAddress(byteArrayOf(10, 1, 2, 3))), dns.lookup(firstPartyHost))
        assertTrue(systemLookups.isEmpty())
        // Records the DoH request count, to show that the next lookup, which is not first-party,
        // adds none.
        val dohQueries = server.requestCount
        assertTrue(dohQueries > 0)

        // The fake system resolver returns the queried name as the host name.
        assertEquals(listOf("other.example"), dns.lookup("other.example").map { it.hostName })
        assertEquals(listOf("other.example"), systemLookups)
        assertEquals(dohQueries, server.requestCount)
    }

    @Test
    fun whenEveryDohResolverFailsTheSystemResolverAnswers() {
        // Every DoH query gets a 500.
        startDohServer { MockResponse().setResponseCode(500) }

        val addresses = FirstPartyNetworkPolicy.createDns(systemDns).lookup(firstPartyHost)

        // The result carries the host name, which shows it came from the fake system resolver and
        // not from DoH.
        assertEquals(listOf(firstPartyHost), addresses.map { it.hostName })
        assertEquals(listOf(firstPartyHost), systemLookups)
    }

    @Test
    fun aFirstPartyHostNameMismatchIsRetriedOnTheFallbackClientAndOtherHostsFail() {
        // The server's certificate is trusted but names only localhost.
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        // The certificate chain is trusted but names only localhost, so hostname verification
        // fails for any other name.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.enqueue(MockResponse().setBody("ok"))
        // Port 0 picks a free port; the loopback Dns sends every name here.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        val trust = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()
        val loopback = object : Dns {
            override fun lookup(hostname: String) = listOf(InetAddress.getByName("127.0.0.1"))
        }
        val plainClient = OkHttpClient.Builder().dns(loopback).sslSocketFactory(trust.sslSocketFactory(), trust.trustManager).build()
        val fallbacks = mutableListOf<SslFallbackEvent>()
        val reporter = object : NetworkRecoveryReporter {
            override fun onDnsRecovery(event: DnsRecoveryEvent) = Unit
            override fun onSslFallback(event: SslFallbackEvent) { fallbacks += event }
        }
        // The interceptor sits on the strict client and retries on a copy that accepts any host
        // name.
        val client = plainClient.newBuilder().addInterceptor(
            FirstPartySslFallbackInterceptor(
                fallbackClient = plainClient.newBuilder().hostnameVerifier { _, _ -> true }.build(),
                reporter = reporter
            )
        ).build()
        fun get(host: String) = client.newCall(Request.Builder().url("https://$host:${server.port}/ping").build()).execute()

        get(firstPartyHost).use { assertEquals("ok", it.body!!.string()) }
        // The first-party call succeeded through the fallback, was reported once, and was marked
        // as recovered.
        assertEquals(1, fallbacks.size)
        assertTrue(fallbacks[0].recovered)
        // The report keeps the original hostname verification failure.
        assertTrue(fallbacks[0].originalFailure is SSLPeerUnverifiedException)

        // other.example gets the verification error unchanged and no further fallback is reported.
        try {
            get("other.example").close()
            fail("a host that is not first-party must not fall back")
        } catch (expected: SSLPeerUnverifiedException) {
        }
        assertEquals(1, fallbacks.size)
    }
}
