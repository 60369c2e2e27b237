/*
 * Creates the ad initializer by class name and checks what happens when no ad can be shown. The
 * splash load calls its finish callback but not its dismiss callback. The reward load reports
 * exactly one onError event for rewardVideo.
 */
package com.norvovia.ads

import android.app.Activity
import android.widget.FrameLayout
import ads.AdInitializer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdInitializerTest {

    // Created the way AppStartActivity and RewardVideoBridge create it.
    private val ads = Class.forName("com.norvovia.ads.AdInitializerImpl").getDeclaredConstructor().newInstance() as AdInitializer

    @Test
    fun withNoAdToShowTheSplashEndsAndTheRewardReportsItsError() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ads.initialize()
        var finished = false
        var dismissed = false

        // Both callbacks are checked right after the call returns, so the test expects them to run
        // synchronously.
        ads.loadSplashAd(activity, FrameLayout(activity), { finished = true }, { dismissed = true })

        assertTrue(finished)
        assertTrue(!dismissed)
        val events = mutableListOf<JSONObject>()
        // The same instance is reused after initialize, and events collects every JSON the
        // callback receives.
        ads.loadReward("space", "u1", """{"k":"v"}""", null, object : AdInitializer.RewardCallback {
            override fun onEvent(json: JSONObject) {
                events += json
            }
        })
        assertEquals("onError", events.single().getString("eventType"))
        assertEquals("rewardVideo", events.single().getString("adType"))
        ads.destroy()
    }
}
