/*
 * Checks crash capture in two paths. A Java crash on a worker thread is written to the
 * AppCrashUtils log. A crash file left by the native hook is read at start-up into a JSON record
 * in CrashRecordStore, emptied, flagged in CrashFlags and shown in a dialog once an activity is
 * up. A native crash within seconds of the time in the Java log is marked merged. Records are
 * counted from those present when each test instance is built.
 */
package com.norvovia.utils

import android.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import com.norvovia.idleUntil
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class CrashCaptureTest {

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    /** What the native hook writes for a crash at epoch second [seconds] in libfoo.so. */
    private fun nativeCrash(seconds: Long) = CrashHook.crashFile().apply {
        // writeText does not create missing folders, so the parent folder is made first.
        parentFile!!.mkdirs()
        // Frames 00 and 01 are in libc.so and frame 02 is in libfoo.so, so libfoo.so is the
        // expected topSo. The ts line holds epoch seconds with a .250 fraction.
        writeText(
            "=== NATIVE_CRASH ===\nts: $seconds.250\nsignal: SIGSEGV\nfault_addr: 0x10\n" +
                "#00 pc 0x1234 /apex/lib64/libc.so\n#01 pc 0x5678 /apex/lib64/libc.so\n" +
                "#02 pc 0x9abc /data/app/lib/arm64/libfoo.so\n=== END ===\n"
        )
    }

    /** The crash records are kept for the process (its first cache folder), so each test reads only its own. */
    private val recordsBefore = CrashRecordStore.readAll().size

    /**
     * Drops the records written before this test and parses each remaining string as a JSON
     * object.
     */
    private fun records() = CrashRecordStore.readAll().drop(recordsBefore).map(::JSONObject)

    @Test
    fun aJavaCrashIsWrittenToTheLogTheSettingsPageShares() {
        // Deleted first so that a size above zero can come only from this test's crash.
        AppCrashUtils.file().delete()
        // The thread is named so that the log can be checked for the thread-name line with worker
        // in it.
        val crashing = Thread { throw IllegalStateException("boom in worker") }.apply { name = "worker" }

        crashing.start()
        crashing.join()

        // join returns before the log is known to be written, so the test waits, here with a
        // longer limit of 15_000.
        idleUntil(15_000) { AppCrashUtils.size() > 0 }
        val log = AppCrashUtils.file().readText()
        assertTrue(log, log.contains("线程：worker") && log.contains("IllegalStateException: boom in worker"))
    }

    @Test
    fun aNativeCrashOfTheLastRunIsRecordedAndToldOnceAScreenIsUp() {
        // The crash file is planted before init, so it is read as one left by the last run.
        nativeCrash(1_700_000_000)

        // The record is read during init, while the dialog needs a screen, so an activity is built
        // afterwards.
        AppInitUtils.init(app)
        Robolectric.buildActivity(FragmentActivity::class.java).setup()

        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val record = records().last()
        assertEquals("NATIVE_CRASH", record.getString("type"))
        assertEquals("SIGSEGV fault=0x10", record.getString("signal"))
        assertEquals("libfoo.so", record.getString("topSo"))
        // occurredAt is in milliseconds: ts 1700000000.250 gives 1_700_000_000 × 1000 + 250 =
        // 1_700_000_000_250.
        assertEquals(1_700_000_000_250L, record.getLong("occurredAt"))
        // The hook file is left in place with no content rather than deleted; readText would throw
        // on a missing file.
        assertEquals("", CrashHook.crashFile().readText())
        assertTrue(CrashFlags.hasEverCrashed())
        val message = org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).message.toString()
        assertTrue(message, message.contains("SIGSEGV") && message.contains("libfoo.so"))
    }

    @Test
    fun aNativeCrashWithinSecondsOfAJavaCrashIsRecordedAsItsEcho() {
        val javaCrashAt = "2023-11-14 22:13:20"
        // SimpleDateFormat parses in the default zone, turning the log's zone-less time into epoch
        // seconds that the planted native times are offset from.
        val seconds = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(javaCrashAt)!!.time / 1000
        AppCrashUtils.file().apply { parentFile!!.mkdirs() }.writeText("异常发生时间：$javaCrashAt\n")
        // A native crash 3 seconds after the logged Java crash gives a record with merged true.
        // consume returns true for each planted crash.
        nativeCrash(seconds + 3)
        assertTrue(CrashHookReader.consume())

        // This one is 30 seconds later, and its record must come out with merged false.
        nativeCrash(seconds + 30)
        assertTrue(CrashHookReader.consume())

        assertEquals(listOf(true, false), records().map { it.optBoolean("merged") })
        // The Java log is removed so its time cannot merge native crashes in later tests.
        AppCrashUtils.file().delete()
    }
}
