/*
 * Robolectric tests of LiveKeepAliveService. start() sends a service intent naming the activity
 * that the live notification returns to. Once started, the service goes to the foreground with its
 * notification and creates its notification channel. Every start() adds a holder and every
 * release() removes one, and the service is stopped only after the last holder releases and a
 * delay of more than 500 ms and at most 1 s has passed.
 */
package com.norvovia.service

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import com.norvovia.ui.HomeActivity
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveKeepAliveServiceTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startingKeepsTheAppInTheForegroundWithItsLiveNotification() {
        LiveKeepAliveService.start(app, HomeActivity::class.java)

        // The intent start() sent carries the target activity's class name.
        val intent = shadowOf(app).nextStartedService
        assertEquals(HomeActivity::class.java.name, intent.getStringExtra(LiveKeepAliveService.EXTRA_TARGET_ACTIVITY))
        // startCommand runs the start path, which is where the service goes to the foreground.
        val service = Robolectric.buildService(LiveKeepAliveService::class.java, intent).create().startCommand(0, 1).get()
        assertEquals(LiveKeepAliveService.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(manager.getNotificationChannel(LiveKeepAliveService.CHANNEL_ID))

        // Releases this test's holder and lets the delayed stop run, then destroys the service
        // directly so none of its state carries into the next test.
        LiveKeepAliveService.release(app)
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        service.onDestroy()
    }

    @Test
    fun theServiceStopsOnlyAfterTheLastHolderReleasesAndTheDelayPasses() {
        LiveKeepAliveService.start(app, HomeActivity::class.java)
        // Two starts mean two holders.
        LiveKeepAliveService.start(app, HomeActivity::class.java)
        val service = Robolectric.buildService(LiveKeepAliveService::class.java, shadowOf(app).nextStartedService).create().get()

        LiveKeepAliveService.release(app)
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        // One release leaves one holder, so even after a full second no stop is requested.
        assertNull(shadowOf(app).nextStoppedService)

        LiveKeepAliveService.release(app)
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS)
        // After the last release the stop waits: nothing has stopped at 500 ms.
        assertNull(shadowOf(app).nextStoppedService)
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS)
        // At 1 000 ms the delayed stop has run.
        assertEquals(LiveKeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        service.onDestroy()
    }
}
