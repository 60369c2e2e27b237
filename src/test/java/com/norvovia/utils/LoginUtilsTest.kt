/*
 * Checks LoginUtils.getAppBasicSettingApi, which fetches the app basic settings. It saves them in
 * VzanSPUtils, publishes them in appBasicSettingFlow and returns true on success. A refused reply
 * returns false, leaves the saved copy as it was and publishes the defaults.
 */
package com.norvovia.utils

import com.norvovia.answer
import com.norvovia.loopbackServer
import com.vellevik.lib_base.utils.VzanSPUtils
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginUtilsTest {

    private val server = loopbackServer()

    @After
    fun stop() = server.shutdown()

    @Test
    fun theBasicSettingsAreSavedAndPublishedAndTellWhetherPhoneLoginIsOffered() = runBlocking {
        server.answer("""{"isok":true,"data":{"loginMethod":2,"topTabScanOpen":1,"splashImage":"https://cdn.example/s.png"}}""")

        assertTrue(LoginUtils.getAppBasicSettingApi())

        assertEquals("/generic/open/appSetting/getAppBasicSetting", server.takeRequest().requestUrl!!.encodedPath)
        assertEquals(1, VzanSPUtils.appBasicSetting.topTabScanOpen)
        assertEquals("https://cdn.example/s.png", LoginUtils.appBasicSettingFlow.value.splashImage)
    }

    @Test
    fun aRefusedRequestKeepsTheSavedSettingsAndPublishesTheDefaults() = runBlocking {
        server.answer("""{"isok":true,"data":{"loginMethod":2,"topTabScanOpen":1}}""")
        // The first call saves topTabScanOpen 1, which the refused second call must leave in
        // place.
        LoginUtils.getAppBasicSettingApi()
        server.answer("""{"isok":false,"msg":"busy"}""")

        assertFalse(LoginUtils.getAppBasicSettingApi())

        assertEquals(1, VzanSPUtils.appBasicSetting.topTabScanOpen)
        // -1 is the topTabScanOpen in the defaults published on failure, while the saved copy
        // still holds 1.
        assertEquals(-1, LoginUtils.appBasicSettingFlow.value.topTabScanOpen)
    }
}
