/*
 * Checks TinkerUtils' patch check against a local server that serves both the version-check reply
 * and the patch file. offer routes the two paths, and checkAndWait starts a check and waits for
 * its job. Each test then reads the recorded requests and the tinker directory. A patch is fetched
 * when the reply names TINKER_ID as its base and a newer patchVersion, and not when the base
 * differs or the version equals PATCH_VERSION.
 */
package com.quabenia.utils

import com.norvovia.idleUntil
import com.norvovia.loopbackServer
import com.norvovia.utils.route
import com.vellevik.lib_base.utils.VzanSPUtils
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TinkerUtilsTest {

    private val server = loopbackServer()
    /**
     * The patch URL points back at this server, so the download is recorded as well.
     */
    private val patchUrl = server.url("/patch/p.apk").toString()
    private val newer = "26.11.20.101010"

    @Before
    fun outsideAudit() = VzanSPUtils.setAuditVersion(false)

    @After
    fun stop() = server.shutdown()

    /** A null patch leaves the patch's URL to answer 404. */
    private fun offer(baseVersion: String, patchVersion: String, patch: String? = "patch bytes") = server.route(
        *listOfNotNull(
            "/hotfix_open/version_check" to
                """{"isok":true,"data":{"baseVersion":"$baseVersion","patchVersion":"$patchVersion","patchFileUrl":"$patchUrl"}}""",
            patch?.let { "/patch/p.apk" to it },
        ).toTypedArray()
    )

    private fun checkAndWait() {
        // Waiting for checkUpdateJob covers both the check and any download that follows it.
        TinkerUtils.checkUpdate(0L)
        idleUntil { TinkerUtils.checkUpdateJob?.isCompleted == true }
    }

    @Test
    fun aNewerPatchForThisBuildIsDownloadedAndHandedToTinker() {
        offer(TinkerUtils.TINKER_ID, newer)

        checkAndWait()

        val check = server.takeRequest()
        assertEquals("/hotfix_open/version_check", check.path)
        val body = check.body.readUtf8()
        assertTrue(body, body.contains(TinkerUtils.TINKER_ID))
        assertEquals("/patch/p.apk", server.takeRequest().path)
        // The patch is saved as TINKER_ID_patchVersion.apk in the tinker directory, holding the
        // served bytes.
        assertEquals("patch bytes", File(TinkerUtils.getTinkerDir(), "${TinkerUtils.TINKER_ID}_$newer.apk").readText())
        // This host's Tinker refuses the patch, so the check is idle again.
        assertEquals(TinkerProgressIdle, TinkerProgressManager.progressState.value.currentState)
    }

    @Test
    fun aPatchOfAnotherBuildOrNoNewerOneIsNotDownloaded() {
        offer("26.10.01.000000", newer)
        checkAndWait()
        offer(TinkerUtils.TINKER_ID, TinkerUtils.PATCH_VERSION)
        checkAndWait()

        // Two requests means both checks ran and neither of them downloaded.
        assertEquals(2, server.requestCount)
        assertFalse(File(TinkerUtils.getTinkerDir(), "${TinkerUtils.TINKER_ID}_$newer.apk").exists())
    }

    @Test
    fun aPatchUrlThatAnswersAnErrorSavesNoPatch() {
        offer(TinkerUtils.TINKER_ID, newer, patch = null)

        checkAndWait()

        // The version check plus the failed download.
        assertEquals(2, server.requestCount)
        assertFalse(File(TinkerUtils.getTinkerDir(), "${TinkerUtils.TINKER_ID}_$newer.apk").exists())
    }
}
