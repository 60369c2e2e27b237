/*
 * Shows MsgDialog on a NormalActivity, wired the way callers do it: it is registered as a
 * lifecycle observer of the activity, removed again by its dismiss listener, and each button
 * dismisses it. Tests check the text, the width given to the constructor, that each button closes
 * it, and that destroying the activity closes it too.
 */
package com.vellevik.lib_base.base

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MsgDialogTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A new activity is built for each test, since JUnit creates a fresh instance of the class per
     * test method.
     */
    private val controller = Robolectric.buildActivity(
        NormalActivity::class.java, NormalActivity.createIntent(app, HostedFragment::class.java)
    ).setup()

    private fun showDialog(): MsgDialog {
        val activity = controller.get()
        return MsgDialog(activity, 600).apply {
            activity.lifecycle.addObserver(this)
            setOnDismissListener(RemoveLifecycleObserverDismissListener1(activity, this))
            mViewBinding.titleText.text = "提示"
            mViewBinding.contentText.text = "内容"
            mViewBinding.cancelText.setOnClickListener(DismissDialogClickListener1(this))
            mViewBinding.okText.setOnClickListener(DismissDialogClickListener2(this))
            show()
        }
    }

    @Test
    fun showsTitleAndContentAtItsWidthAndEachButtonDismissesIt() {
        val dialog = showDialog()
        assertTrue(dialog.isShowing)
        // The 600 passed to the constructor becomes the window's width.
        assertEquals(600, dialog.window!!.attributes.width)
        assertEquals("提示", dialog.mViewBinding.titleText.text.toString())
        assertEquals("内容", dialog.mViewBinding.contentText.text.toString())

        dialog.mViewBinding.cancelText.performClick()
        assertFalse(dialog.isShowing)

        val second = showDialog()
        second.mViewBinding.okText.performClick()
        assertFalse(second.isShowing)
    }

    @Test
    fun isDismissedWhenItsActivityIsDestroyed() {
        val dialog = showDialog()
        controller.pause().stop().destroy()
        // Lets main-looper work queued by the destroy run before the check.
        ShadowLooper.idleMainLooper()
        assertFalse(dialog.isShowing)
    }
}
