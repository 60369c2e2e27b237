/*
 * Runs CameraFragment inside NormalActivity on Robolectric's shadow camera. Before each test a
 * single back-facing camera is registered. launch passes the feature type and a duration of 10,
 * and touch sends raw press events to the capture button. Tests check the photo result, the result
 * code when no camera exists, and that a briefly held press records nothing while a longer one
 * yields a video.
 */
package com.vellevik.lib_base.camera

import android.app.Activity
import android.app.Application
import android.hardware.Camera
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.test.core.app.ApplicationProvider
import com.norvovia.forgetFileProviderRoots
import com.vellevik.lib_base.R
import com.vellevik.lib_base.base.NormalActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class CameraFragmentTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun addBackCamera() {
        forgetFileProviderRoots()
        // Cleared first so that every test starts from exactly one camera, id 0.
        ShadowCamera.clearCameraInfo()
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply {
            facing = Camera.CameraInfo.CAMERA_FACING_BACK
            orientation = 90
        })
    }

    private fun launch(type: Int): Activity {
        // Arguments reach the fragment through NormalActivity's intent, as for any hosted
        // fragment.
        val args = bundleOf(CameraFragment.CAMERA_TYPE_KEY to type, CameraFragment.DURATION_KEY to 10)
        val intent = NormalActivity.createIntent(app, CameraFragment::class.java, args)
        return Robolectric.buildActivity(NormalActivity::class.java, intent).setup().get()
    }

    private fun touch(view: View, action: Int) {
        val now = SystemClock.uptimeMillis()
        // Down and up are both stamped with the current uptime; the length of a press comes from
        // advancing the looper clock between them.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10f, 10f, 0))
    }

    @Test
    fun aConfirmedPhotoIsReturnedAsATypedContentUri() {
        val activity = launch(CameraFragment.FEATURE_CAPTURE)
        assertEquals(app.getString(R.string.tap_capture), activity.findViewById<TextView>(R.id.text_tips).text)

        // Capturing and then confirming sets the result and finishes the activity.
        activity.findViewById<View>(R.id.capture_btn).performClick()
        activity.findViewById<View>(R.id.confirm_btn).performClick()

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val uri = shadowOf(activity).resultIntent.data!!
        // The URI is resolved through the content resolver, which reports the photo's type.
        assertEquals("image/jpeg", app.contentResolver.getType(uri))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutACameraTheScreenFinishesWithResult103() {
        // With the camera list emptied, launching finishes at once with result code 103.
        ShadowCamera.clearCameraInfo()
        val activity = launch(CameraFragment.FEATURE_ALL)

        assertEquals(103, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aLongPressRecordsAVideoAndATooShortOneIsDropped() {
        val activity = launch(CameraFragment.FEATURE_VIDEO)
        val button = activity.findViewById<View>(R.id.capture_btn)

        touch(button, MotionEvent.ACTION_DOWN)
        // A press held for one second is too short: the record_time_tip text shows, the confirm
        // button stays hidden and the screen stays open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000))
        touch(button, MotionEvent.ACTION_UP)
        assertFalse(activity.isFinishing)
        assertEquals(app.getString(R.string.record_time_tip), activity.findViewById<TextView>(R.id.text_tips).text)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.confirm_btn).visibility)

        touch(button, MotionEvent.ACTION_DOWN)
        // Three seconds is long enough to keep, and confirming returns a URI whose path ends in
        // .mp4.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3_000))
        touch(button, MotionEvent.ACTION_UP)
        activity.findViewById<View>(R.id.confirm_btn).performClick()

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(shadowOf(activity).resultIntent.data!!.path!!.endsWith(".mp4"))
    }
}
