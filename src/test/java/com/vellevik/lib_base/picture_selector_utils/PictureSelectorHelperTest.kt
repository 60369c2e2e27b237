/*
 * Checks the configuration that startSelectorFromFragmentActivity applies when it opens the
 * picture selector. After opening for images, the test reads the library's shared
 * SelectorProviders config. It checks the green style and its text color, the mime mode, portrait
 * orientation and the AttachViewLifecycle, then checks that the selector's host activity was
 * started.
 */
package com.vellevik.lib_base.picture_selector_utils

import android.content.pm.ActivityInfo
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.luck.picture.lib.basic.PictureSelectorSupporterActivity
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.config.SelectorProviders
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.vellevik.lib_base.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PictureSelectorHelperTest {

    @Test
    fun theSelectorOpensWithTheGreenStyleInPortrait() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The library ignores a second open within 600 ms of the clock's start.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 1_000)

        // forResult starts the selector; the callbacks are empty because no result is delivered in
        // this test.
        startSelectorFromFragmentActivity(activity, SelectMimeType.ofImage())
            .setImageEngine(GlidePictureLoader.getInstance())
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: ArrayList<LocalMedia>?) = Unit
                override fun onCancel() = Unit
            })

        val config = SelectorProviders.getInstance().selectorConfig
        // assertSame passes only if getGreenStyle returns the same instance each time it is
        // called.
        assertSame(getGreenStyle(), config.selectorStyle)
        assertEquals(
            ContextCompat.getColor(activity, R.color.color_07C160),
            config.selectorStyle.selectMainStyle.selectTextColor
        )
        assertEquals(SelectMimeType.ofImage(), config.chooseMode)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, config.requestedOrientation)
        assertTrue(config.viewLifecycle is AttachViewLifecycle)
        // Robolectric records the started intent instead of launching it; its target must be the
        // library's supporter activity.
        assertEquals(
            PictureSelectorSupporterActivity::class.java.name,
            shadowOf(activity).nextStartedActivity.component!!.className
        )
    }
}
