/*
 * Pins down what SensitiveDataRedactor and AppLogCosDiagnostics hide before text is logged. The
 * first test feeds a single JSON body that mixes secret-named keys, similar-looking keys that must
 * survive, repeated secret values, a Bearer token, a nested header-like key, and a URL with
 * credentials and a signature, then checks each field. The other two tests cover a formatted
 * request and a storage error message.
 */
package com.vellevik.lib_base.logging

import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SensitiveDataRedactorTest {

    @Test
    fun secretKeysTheirValuesElsewhereBearerTokensAndUrlSecretsAreMasked() {
        // objectKey and keyId must stay readable, so matching on key names is not a plain
        // substring test for "key".
        val json = """{"isok":true,"dataObj":{"tmpSecretKey":"s3cr3t-value","objectKey":"logs/app.log","keyId":"team-1",
            "note":"copy of s3cr3t-value and passed-secret","auth":"Bearer abc.def","list":[{"x-api-key":"k1234"}],
            "url":"https://user:pw@host.example/path?q-signature=sig1234&page=2#frag"}}"""

        // passed-secret is an extra value supplied by the caller, and it is masked wherever it
        // appears.
        val redacted = JsonParser.parseString(SensitiveDataRedactor.redactJson(json, listOf("passed-secret")))
            .asJsonObject["dataObj"].asJsonObject

        val hidden = SensitiveDataRedactor.REDACTED_LABEL
        assertEquals(hidden, redacted["tmpSecretKey"].asString)
        assertEquals("logs/app.log", redacted["objectKey"].asString)
        assertEquals("team-1", redacted["keyId"].asString)
        // Once tmpSecretKey's value is known, it is also masked inside other strings, as is the
        // caller's value.
        assertEquals("copy of $hidden and $hidden", redacted["note"].asString)
        assertEquals(hidden, redacted["auth"].asString)
        assertEquals(hidden, redacted["list"].asJsonArray[0].asJsonObject["x-api-key"].asString)
        // The user info and fragment are dropped, page=2 is kept, and the signature's value is
        // replaced and written URL-encoded after page.
        assertEquals("https://host.example/path?page=2&q-signature=%3C%E5%B7%B2%E9%9A%90%E8%97%8F%3E", redacted["url"].asString)
        // A success body may be printed whole only when the caller allows it; other roots never.
        assertEquals(JsonParser.parseString(json), JsonParser.parseString(SensitiveDataRedactor.redactJson(json, emptyList(), allowFullOkResponse = true)))
        // A root that is not a JSON object is never printed, only a fixed notice, even though the
        // flag is off here.
        assertEquals("<非 JSON 对象响应，正文未输出>", SensitiveDataRedactor.redactJson("""["s3cr3t-value"]""", emptyList()))
    }

    @Test
    fun aLoggedRequestHidesItsSecretHeadersBodyFieldsAndUrlParameters() {
        // Headers, body fields and URL parameters are each masked by name, while harmless values
        // pass through.
        val text = SensitiveDataRedactor.formatRequest(
            "https://host.example/login?token=t0ken-value&page=2",
            mapOf("Authorization" to "Bearer abc.def", "Cookie" to "sid=cookie-value", "Accept" to "application/json"),
            """{"phone":"13800138000","password":"pa55word"}""",
        )

        assertFalse(text, listOf("abc.def", "cookie-value", "pa55word", "t0ken-value").any { text.contains(it) })
        // A phone number is not treated as a secret here.
        assertTrue(text, text.contains("application/json") && text.contains("13800138000") && text.contains("page=2"))
    }

    @Test
    fun cosErrorsAreWrittenWithTheTemporaryCredentialsRemoved() {
        // The last argument lists known secrets to strip from the message, as redactJson does with
        // its list.
        val error = AppLogCosDiagnostics.buildErrorJson(
            403, "AccessDenied", "denied for tmp-secret-id q-signature=abcd1234 Bearer eyJa.eyJb.sig", "req-1", listOf("tmp-secret-id")
        )

        // The signature and the Bearer token are removed even though only the secret id was passed
        // in.
        assertFalse(error.contains("tmp-secret-id") || error.contains("abcd1234") || error.contains("eyJ"))
        assertEquals(403, JsonParser.parseString(error).asJsonObject["httpStatus"].asInt)
    }
}
