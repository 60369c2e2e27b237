/*
 * Checks that VideoPlayFragment.launch opens the player in a NormalOrientationActivity from the
 * activity on top. It also checks that the player page shows the video's title and asks for
 * portrait. Robolectric's media player shadow is given the clip's info first, so the shadow player
 * knows that address.
 */
package com.norvovia.ui.fragment

import android.content.pm.ActivityInfo
import androidx.fragment.app.FragmentActivity
import com.norvovia.bean.VideoPlayerBean
import com.vellevik.lib_base.base.NormalOrientationActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class VideoPlayFragmentTest {

    @Test
    fun aPagesVideoOpensInThePlayerPageUnderItsTitle() {
        // The device's player knows the video as a one-minute clip.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:9/lesson.mp4"), ShadowMediaPlayer.MediaInfo(60_000, 0))
        // As a web page's bridge asks for it, from the activity on top.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        VideoPlayFragment.launch(VideoPlayerBean("http://127.0.0.1:9/lesson.mp4", "Lesson 1"))
        // launch starts the player from the host, so its intent is read from the host's shadow.
        val intent = shadowOf(host.get()).nextStartedActivity
        assertEquals(NormalOrientationActivity::class.java.name, intent.component?.className)

        // Built from that same intent, the player activity holds just the one fragment.
        val player = Robolectric.buildActivity(NormalOrientationActivity::class.java, intent).setup()
        val page = player.get().supportFragmentManager.fragments.single() as VideoPlayFragment
        assertEquals("Lesson 1", page.binding.tvTitle.text)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.get().requestedOrientation)
        // Both activities are torn down, the player first.
        player.pause().stop().destroy()
        host.pause().stop().destroy()
    }
}
