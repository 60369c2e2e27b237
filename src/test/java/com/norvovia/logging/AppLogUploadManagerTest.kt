/*
 * Robolectric tests of AppLogUploadManager. uploadLogs starts analytics collection only after the
 * user has consented, and it tags collection with the saved account. callUploadToCos PUTs a log
 * file with the temporary credentials parsed from a server answer, and the requests reach the
 * loopback server. A refused PUT surfaces as an AppLogUploadFailure carrying the HTTP status and
 * the service's error code.
 */
package com.norvovia.logging

import com.norvovia.loopbackServer
import com.vellevik.lib_base.base.AppContextHolder2
import com.vellevik.lib_base.bean.CookieBean
import com.vellevik.lib_base.logging.AppAnalytics
import com.vellevik.lib_base.logging.AppLogCredentials
import com.vellevik.lib_base.logging.AppLogUploadFailure
import com.vellevik.lib_base.utils.VzanSPUtils
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLogUploadManagerTest {

    private val server = loopbackServer()

    /**
     * The url's path becomes the PUT path; tmpSecretId appears as q-ak in the signature and token
     * as the x-cos-security-token header.
     */
    private val credentials = AppLogCredentials.parse(
        """{"isok":true,"dataObj":{"url":"https://logs-1.cos.ap-test.myqcloud.com/app/u7/1.log","bucket":"logs-1",
        "region":"ap-test","startTime":"1000","expiredTime":"4000","tmpSecretId":"sid","tmpSecretKey":"skey","token":"tok"}}"""
    )

    /**
     * A file with known content, so the PUT body can be compared with it.
     */
    private val logFile = File(AppContextHolder2.getContext().cacheDir, "1.log").apply { writeText("packed log") }

    @Before
    fun forgetTheCollector() {
        // Collection starts once per process; each test starts from none.
        AppAnalytics::class.java.getDeclaredField("uploader").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun stop() = server.shutdown()

    @Test
    fun collectionStartsOnlyOnceTheUserConsentedAndCarriesTheAccount() {
        VzanSPUtils.saveWZANLoginSuccess(CookieBean(id = "7", unionid = "u7", nickname = "Ann"))
        AppLogUploadManager.uploadLogs()
        // A logged-in user who has not consented gets no collector.
        assertFalse(AppAnalytics.isInitialized())

        VzanSPUtils.setProtocolShown()
        // Once consent is recorded, the same call starts collection.
        AppLogUploadManager.uploadLogs()

        assertTrue(AppAnalytics.isInitialized())
        // The uid is the account's unionid, not its id.
        assertEquals("u7", AppAnalytics.currentContext()["uid"])
        assertEquals("Ann", AppAnalytics.currentContext()["userName"])
    }

    @Test
    fun theLogIsPutToTheBucketSignedWithTheTemporaryKey() = runBlocking {
        // A successful PUT answer carrying an ETag.
        server.enqueue(MockResponse().setHeader("ETag", "\"e1\""))

        AppLogUploadManager.callUploadToCos(logFile, credentials, attemptId = 0)

        val put = server.takeRequest()
        assertEquals("PUT", put.method)
        assertEquals("/app/u7/1.log", put.path)
        assertEquals("packed log", put.body.readUtf8())
        assertTrue(put.getHeader("Authorization")!!.contains("q-ak=sid"))
        assertEquals("tok", put.getHeader("x-cos-security-token"))
    }

    @Test
    fun aRefusalOfTheBucketIsReportedWithItsCode() = runBlocking {
        server.enqueue(
            MockResponse().setResponseCode(403)
                .setBody("<Error><Code>ExpiredToken</Code><Message>expired</Message></Error>")
        )

        try {
            AppLogUploadManager.callUploadToCos(logFile, credentials, attemptId = 0)
            // Reached only if no exception is thrown.
            fail("a refused upload must fail")
        } catch (failure: AppLogUploadFailure) {
            // A 403 with an XML error body is classed as a COS service failure, and its <Code>
            // element becomes serviceCode.
            assertEquals(AppLogUploadFailure.Reason.COS_SERVICE, failure.reason)
            assertEquals(403, failure.httpStatus)
            assertEquals("ExpiredToken", failure.serviceCode)
        }
    }
}
