/*
 * Checks SpeedRatePolicy.evaluate on two cases. A policy built with true, given 5,000 and 1,000
 * with true, returns 1. One built with false, given the same numbers with false, returns 0.
 */
package xyz.doikki.norvovia

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpeedRatePolicyTest {

    @Test
    fun aLiveSourceThatDownloadsFarFasterThanItsBitrateSpeedsUpAndAVodNeverChanges() {
        assertEquals(1, SpeedRatePolicy(true).evaluate(5_000, 1_000, true))
        assertEquals(0, SpeedRatePolicy(false).evaluate(5_000, 1_000, false))
    }
}
