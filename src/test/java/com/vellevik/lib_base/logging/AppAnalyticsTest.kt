/*
 * Drives AppAnalytics end to end against a local mock server and checks what ends up in an
 * encrypted log package. The first test initializes with a fresh 2048-bit RSA key and tracks a
 * business event. It then sends two requests through an OkHttp client that carries
 * AppLogInterceptor, flushes, builds a package, and decrypts it here with the private key to check
 * the events, their shared context and the HTTP records. The second test passes a short key and a
 * malformed PEM and checks that nothing is initialized, queued or written. AppAnalytics keeps its
 * uploader in a static field, so each test clears that field by reflection first.
 */
package com.vellevik.lib_base.logging

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.spec.MGF1ParameterSpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class AppAnalyticsTest {

    /**
     * TemporaryFolder gives each test its own log directory and deletes it afterwards.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Used by the HTTP test; stopServer shuts it down after every test.
     */
    private val server = MockWebServer()

    @Before
    fun resetAnalytics() {
        // AppAnalytics keeps its first uploader for the process; each test starts uninitialised.
        AppAnalytics::class.java.getDeclaredField("uploader").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun stopServer() = server.shutdown()

    @Test
    fun eventsAndHttpTrafficAreWrittenEncryptedAndPackaged() {
        // The second test shows that a 1024-bit key is refused, so this test uses 2048 bits.
        val keys = rsaKeys(2048)
        val dir = folder.newFolder("app_log")
        // The lambda supplies the context map; every decrypted event is later expected to carry
        // uid u1 from it.
        assertTrue(AppAnalytics.initialize(dir, "team-test", pem(keys)) { mapOf("uid" to "u1") })
        AppAnalytics.trackEvent("order.paid", mapOf("amount" to 3))
        // The order call gets this answer. Its Set-Cookie value and JSON body let the test check
        // the response record, and check that the cookie value never reaches the package.
        server.enqueue(MockResponse().setHeader("Set-Cookie", "sid=cookie-secret").setHeader("Content-Type", "application/json").setBody("""{"isok":true}"""))
        // The /api/applogsts call gets this answer; its body holds a value containing 'secret',
        // which must not appear in the package.
        server.enqueue(MockResponse().setBody("""{"tmpSecretKey":"sts-secret"}"""))
        val client = OkHttpClient.Builder().addInterceptor(AppLogInterceptor()).build()
        val call = Request.Builder().url(server.url("/api/order?id=7"))
            .header("Authorization", "Bearer token-secret")
            .header("Cookie", "sid=cookie-secret")
            .post("""{"item":1}""".toRequestBody("application/json".toMediaType()))
            .build()
        assertEquals("""{"isok":true}""", client.newCall(call).execute().use { it.body!!.string() })
        client.newCall(Request.Builder().url(server.url("/api/applogsts")).build()).execute().close()
        // Blocks until queued events are written, so the byte count and the package see them.
        AppAnalytics.flush().get()
        assertTrue(AppAnalytics.queuedBytes() > 0)

        // decrypt reads the resulting file as a manifest line followed by key lines and encrypted
        // event lines.
        val logPackage = AppAnalytics.packageLogs("u1", mapOf("complete" to true)).get()

        val text = logPackage.file.readText()
        // The reported sha256 must equal a fresh digest of the written file.
        assertEquals(AppLogFileDigest.sha256(logPackage.file), logPackage.sha256)
        // Neither the event name nor any secret value may appear in the stored text; they become
        // readable only through decrypt.
        assertFalse(text.contains("order.paid") || text.contains("secret"))
        val events = decrypt(text, keys.private)
        // initialize itself emits logger.initialized, which must come before the tracked event, in
        // that order.
        assertEquals(
            listOf("logger.initialized", "order.paid"),
            events.filter { it["type"].asString == "business" }.map { it["payload"].asJsonObject["name"].asString }
        )
        assertTrue(events.all { it["context"].asJsonObject["uid"].asString == "u1" })
        // Only the order call is recorded, as exactly one request record and one response record.
        val http = events.filter { it["type"].asString.startsWith("http.") }
        assertEquals(listOf("http.request", "http.response"), http.map { it["type"].asString })
        val request = http[0]["payload"].asJsonObject
        assertTrue(request["url"].asString.endsWith("/api/order?id=7"))
        // Request and response bodies are stored as a data string inside a body object.
        assertEquals("""{"item":1}""", request["body"].asJsonObject["data"].asString)
        assertEquals("""{"isok":true}""", http[1]["payload"].asJsonObject["body"].asJsonObject["data"].asString)
        // Auth and cookie headers are masked; the credential call is not logged at all.
        assertFalse(http.toString().contains("secret"))
        // A masked header is stored as a name paired with the mask text.
        assertTrue(request["headers"].toString().contains("""["Authorization","██"]"""))
    }

    @Test
    fun initializeRejectsKeysUnder2048BitsAndMalformedPem() {
        val dir = folder.newFolder("app_log")
        // A 1024-bit key makes initialize return false.
        assertFalse(AppAnalytics.initialize(dir, "team-test", pem(rsaKeys(1024))) { emptyMap() })
        // The PEM framing alone is not enough; the content between the markers must decode to a
        // key.
        assertFalse(AppAnalytics.initialize(dir, "team-test", "-----BEGIN PUBLIC KEY-----\nnot a key\n-----END PUBLIC KEY-----") { emptyMap() })
        assertFalse(AppAnalytics.isInitialized())
        // Events tracked while uninitialized are dropped: none are counted and no file appears in
        // the directory.
        AppAnalytics.trackEvent("dropped")
        assertEquals(0L, AppAnalytics.queuedBytes())
        assertTrue(dir.listFiles().isNullOrEmpty())
    }

    private fun rsaKeys(bits: Int): KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(bits) }.generateKeyPair()

    /**
     * The MIME encoder wraps lines at 76 characters with CRLF, and the markers also end in CRLF,
     * so initialize has to accept wrapped CRLF input.
     */
    private fun pem(keys: KeyPair): String = "-----BEGIN PUBLIC KEY-----\r\n" +
        Base64.getMimeEncoder().encodeToString(keys.public.encoded) + "\r\n-----END PUBLIC KEY-----\r\n"

    // Reads a package as the key holder would: a manifest line, then each segment's key line and events.
    private fun decrypt(packageText: String, privateKey: PrivateKey): List<JsonObject> {
        // Blank lines are skipped and each remaining line is parsed as a JSON object; the first
        // one is the manifest, which drop(1) discards.
        val lines = packageText.lines().filter { it.isNotBlank() }.map { JsonParser.parseString(it).asJsonObject }
        // Holds the key from the latest key line; every event line is decrypted with it, so a
        // segment's key line must come before its events.
        var segmentKey: SecretKeySpec? = null
        return lines.drop(1).mapNotNull { line ->
            if (line.has("key")) {
                // Decryption succeeds only if the writer used SHA-256 for both OAEP and MGF1;
                // without the explicit spec this transformation defaults to SHA-1.
                val rsa = Cipher.getInstance("RSA/ECB/OAEPPadding")
                rsa.init(Cipher.DECRYPT_MODE, privateKey, OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT))
                segmentKey = SecretKeySpec(rsa.doFinal(Base64.getDecoder().decode(line["key"].asString)), "AES")
                // A key line yields no event, so mapNotNull leaves only the decrypted events.
                null
            } else {
                val aes = Cipher.getInstance("AES/GCM/NoPadding")
                // Each event line carries its own IV. The 128-bit tag length must match the
                // writer's, and an altered line fails at doFinal.
                aes.init(Cipher.DECRYPT_MODE, segmentKey, GCMParameterSpec(128, Base64.getDecoder().decode(line["iv"].asString)))
                JsonParser.parseString(String(aes.doFinal(Base64.getDecoder().decode(line["data"].asString)))).asJsonObject
            }
        }
    }
}
