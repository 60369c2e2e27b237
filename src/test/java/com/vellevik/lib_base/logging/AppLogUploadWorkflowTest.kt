/*
 * Checks that AppLogUploadWorkflow resumes after a failed index submission without uploading the
 * package again. A real AppLogUploader builds the package. A local LogUploader sends the
 * credential request, the file PUT and the index POST to one HTTPS mock server, which a fixed DNS
 * and a generated certificate make reachable under the storage host name. The first upload call
 * fails at the index step and leaves a pending state file that names the package. The second call
 * reads that state and sends only the index. The recorded request paths prove the order and show
 * that the file went up once.
 */
package com.vellevik.lib_base.logging

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.File
import java.net.InetAddress
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPublicKey
import kotlinx.coroutines.future.await
import kotlinx.coroutines.runBlocking
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class AppLogUploadWorkflowTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * The certificate and the credential URL both use this name, so TLS to the storage URL
     * verifies against the local server.
     */
    private val cosHost = "applog-1250000000.cos.ap-test.myqcloud.com"
    private val certificate = HeldCertificate.Builder()
        .addSubjectAlternativeName("localhost")
        .addSubjectAlternativeName(cosHost)
        .build()
    /**
     * The false argument turns off proxy tunnelling, so the server answers TLS requests directly.
     */
    private val server = MockWebServer().apply {
        useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
    }

    // The STS, COS and index hosts all resolve to the local server.
    private val client = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().let {
        // Trusts only the generated certificate, so handshakes with the mock server succeed under
        // either name.
        OkHttpClient.Builder()
            .sslSocketFactory(it.sslSocketFactory(), it.trustManager)
            .dns(object : Dns { override fun lookup(hostname: String) = listOf(InetAddress.getLoopbackAddress()) })
            .build()
    }

    @After
    fun stopServer() = server.shutdown()

    @Test
    fun anIndexFailureKeepsThePendingStateAndTheRetryOnlyResendsTheIndex() = runBlocking {
        val dir = folder.newFolder("app_log")
        val key = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().public as RSAPublicKey
        val uploader = AppLogUploader(dir, "team-test", key)
        // One queued business event gives buildPackage something to package.
        uploader.enqueue("u1", mapOf("type" to "business"))
        // The package is built on demand through the supplier. zbId 42 is expected back as the
        // string "42" in the metadata.
        val workflow = AppLogUploadWorkflow(dir, LocalTransport(), { "u1" }, { uploader.buildPackage("u1", emptyMap()).await() }, zbId = 42)
        // The answers are queued in the order the two attempts use them: credentials, file PUT,
        // failing index, then the retry's index.
        server.enqueue(MockResponse().setBody(credentials()))
        server.enqueue(MockResponse())
        // The 500 makes LocalTransport's check throw with the index message, and upload lets it
        // escape as IllegalStateException.
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse())

        try {
            workflow.upload("u1")
            fail()
        } catch (expected: IllegalStateException) {
            assertEquals("ES 索引提交失败", expected.message)
        }
        // Exactly one pending state file must remain after the failure.
        val pending = dir.listFiles { file -> file.name.endsWith(".pending.json") }!!.single()
        val state = JsonParser.parseString(pending.readText()).asJsonObject
        // The phase records that the file is already stored, so the retry can go straight to the
        // index.
        assertEquals("cos_uploaded", state["phase"].asString)
        // The state names the package by file name within dir, and that file is kept after the
        // failure.
        val packageFile = File(dir, state["file"].asString)
        assertTrue(packageFile.isFile)

        // The retry reuses the stored state and requests neither new credentials nor another PUT.
        val metadata = workflow.upload("u1")

        // Four requests in all: one credential request, one PUT, and one index POST per attempt.
        assertEquals(listOf("/api/ajax/applogsts", "/logs/app.log", "/index", "/index"), List(4) { server.takeRequest().path })
        assertEquals(4, server.requestCount)
        // The metadata URL is the one the credential response returned, which the PUT also used.
        assertEquals("https://$cosHost:${server.port}/logs/app.log", metadata["url"])
        assertEquals("42", metadata["zbId"])
        // Success deletes both the pending state and the package, and the uploader's queue is then
        // empty.
        assertFalse(pending.exists() || packageFile.exists())
        assertEquals(0L, uploader.queuedBytes())
    }

    /**
     * This is the response shape AppLogCredentials.parse reads. Its url is both the PUT target and
     * the URL reported in the metadata.
     */
    private fun credentials(): String = Gson().toJson(mapOf("isok" to true, "dataObj" to mapOf(
        "url" to "https://$cosHost:${server.port}/logs/app.log", "bucket" to "applog-1250000000", "region" to "ap-test",
        "tmpSecretId" to "id", "tmpSecretKey" to "key", "token" to "token", "startTime" to "1", "expiredTime" to "2"
    )))

    // The app's transport speaks to COS and the log index; this one to the local server, the same way.
    private inner class LocalTransport : LogUploader {
        // Posts the index document as JSON; a non-2xx answer fails the check with the message the
        // test expects.
        override suspend fun sendLog(data: Map<String, Any?>, station: String) {
            val body = Gson().toJson(data).toRequestBody("application/json".toMediaType())
            client.newCall(Request.Builder().url(server.url("/index")).post(body).build()).execute().use {
                check(it.isSuccessful) { "ES 索引提交失败" }
            }
        }

        // Follows the order credentials, callback, PUT, so the caller learns the target even if
        // the PUT then fails.
        override suspend fun uploadFile(file: File, name: String, callback: (UploadedObject) -> Unit): UploadedObject {
            val sts = AppLogCredentialRequest.buildUploadRequest(server.url("/api/ajax/applogsts").toString(), emptyMap(), emptyMap(), name, file.name)
            // Credentials come from the mock server's STS path; parse supplies the url and
            // objectKey used below.
            val credentials = client.newCall(sts).execute().use { AppLogCredentials.parse(it.body!!.string()) }
            val target = UploadedObject(credentials.url, credentials.objectKey)
            callback(target)
            // A non-2xx PUT fails this check and uploadFile throws.
            client.newCall(Request.Builder().url(credentials.url).put(file.asRequestBody()).build()).execute().use {
                check(it.isSuccessful)
            }
            return target
        }
    }
}
