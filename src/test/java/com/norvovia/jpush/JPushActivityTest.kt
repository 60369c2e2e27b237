/*
 * Robolectric tests of JPushActivity, the screen a tapped push notification opens with its JSON
 * payload in the "JMessageExtra" extra. A readable payload is reported to JPush as opened and
 * clears the badge. It then starts HomeActivity with the payload's type and link, saves the link
 * as the room's H5 login path while signed out, and finishes. An unreadable payload only finishes.
 */
package com.norvovia.jpush

import android.content.Intent
import cn.jpush.android.api.JPushInterface
import com.norvovia.ui.HomeActivity
import com.vellevik.lib_base.utils.VzanSPUtils
import org.json.JSONObject
import com.vellevik.lib_base.utils.ActivityStackManager
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JPushActivityTest {

    /**
     * The zbid query value 75 is what ends up saved as the waiting link's room id.
     */
    private val link = "https://live.example/live/page/1?zbid=75"

    // Activities of earlier tests stay in the process-wide stack; this test starts with none.
    @Before
    fun forgetEarlierActivities() {
        ActivityStackManager.activities.forEach { ActivityStackManager.onActivityDestroyed(it) }
    }

    @After
    fun clear() {
        // Clears the saved H5 login path so a later test does not open this link.
        VzanSPUtils.saveH5LoginPath("", "")
    }

    /**
     * The payload travels as a JSON string under the "JMessageExtra" extra.
     */
    private fun open(extra: String) =
        Robolectric.buildActivity(JPushActivity::class.java, Intent().putExtra("JMessageExtra", extra)).setup().get()

    @Test
    fun aTappedNotificationIsReportedAndOpensTheHomePageWithItsLink() {
        val extra = JSONObject()
            .put("msg_id", "m-1")
            .put("rom_type", 8)
            .put("n_extras", JSONObject().put("type", "h5").put("link", link).toString())
            .toString()

        val activity = open(extra)

        assertTrue(JPushInterface.getOpenedMessageIds().contains("m-1"))
        // Opening a notification resets the badge count to 0.
        assertEquals(0, JPushInterface.getBadgeNumber())
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, next.component?.className)
        assertEquals("h5", next.getStringExtra("type"))
        // The home page gets the payload's type and link as its "type" and "content" extras.
        assertEquals(link, next.getStringExtra("content"))
        // Signed out, the link waits as the H5 login path of its room.
        assertEquals(link, VzanSPUtils.getH5LoginPath())
        assertEquals("75", VzanSPUtils.getH5PathZbid())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anUnreadablePayloadClosesWithoutOpeningAnything() {
        val activity = open("not json")

        // Nothing is started when the payload cannot be parsed, and the activity still finishes.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        assertTrue(activity.isFinishing)
    }
}
