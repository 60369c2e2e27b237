/*
 * Checks two behaviours of GlidePictureLoader with Robolectric's native graphics. A 600 by 300 PNG
 * loaded into a grid cell ends up as a 200 by 200 bitmap. Once the activity is destroyed,
 * loadImage sets nothing. The drawable arrives on the main looper, so the test idles the looper in
 * a loop until it appears.
 */
package com.vellevik.lib_base.picture_selector_utils

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The native graphics mode below gives real bitmap encoding and decoding, so pixel sizes can be
 * checked.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GlidePictureLoaderTest {

    @Test
    fun gridImagesAreCroppedTo200PixelsAndFinishedScreensGetNone() {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val activity = controller.get()
        val png = File(activity.cacheDir, "wide.png")
        // A wide source means reaching 200 by 200 takes cropping, not only scaling.
        png.outputStream().use { Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val grid = ImageView(activity)

        GlidePictureLoader.getInstance().loadGridImage(activity, png.path, grid)
        val deadline = System.currentTimeMillis() + 10_000
        while (grid.drawable == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val bitmap = (grid.drawable as BitmapDrawable).bitmap
        assertEquals(200 to 200, bitmap.width to bitmap.height)

        // Takes the activity all the way to destroyed before the second load.
        controller.pause().stop().destroy()
        val late = ImageView(activity)
        GlidePictureLoader.getInstance().loadImage(activity, png.path, late)
        // Gives any load time to finish before the looper is idled once and the view is checked.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(late.drawable)
    }
}
