/*
 * Checks the application class from the manifest and NormalActivity, which hosts the fragment
 * class named in its intent. HostedFragment is the minimal fragment it hosts. Tests cover
 * placement and arguments, that recreating the page adds no second copy, and that a class name
 * that cannot be loaded finishes the activity.
 */
package com.vellevik.lib_base.base

import android.app.Application
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.test.core.app.ApplicationProvider
import com.norvovia.MainApplication
import com.vellevik.lib_base.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Returns a bare view so that its placement in frame_container can be checked.
 */
class HostedFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        View(inflater.context)
}

@RunWith(RobolectricTestRunner::class)
class NormalActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun theManifestApplicationStartsAndFillsTheContextHolder() {
        assertTrue(app is MainApplication)
        // Both context holders are filled from the running application.
        assertSame(app, AppContextHolder2.getContext())
        assertEquals(app.getString(R.string.app_name), AppContextHolder.appName)
    }

    @Test
    fun hostsTheFragmentNamedInItsIntentWithItsArguments() {
        // Arguments given to createIntent reach the fragment as its own arguments.
        val intent = NormalOrientationActivity.createIntent(app, HostedFragment::class.java, bundleOf("id" to "42"))
        val activity = Robolectric.buildActivity(NormalOrientationActivity::class.java, intent).setup().get()

        val fragment = activity.supportFragmentManager.findFragmentById(R.id.frame_container)
        assertTrue(fragment is HostedFragment)
        assertEquals("42", fragment!!.requireArguments().getString("id"))
        assertSame(fragment.requireView(), activity.binding.frameContainer.getChildAt(0))
    }

    @Test
    fun aRecreatedPageKeepsOneFragment() {
        val controller = Robolectric.buildActivity(NormalActivity::class.java, NormalActivity.createIntent(app, HostedFragment::class.java)).setup()

        // Recreation restores the saved fragment; adding another one from the intent would make
        // both counts below two.
        controller.recreate()

        assertEquals(1, controller.get().supportFragmentManager.fragments.size)
        assertEquals(1, controller.get().binding.frameContainer.childCount)
    }

    @Test
    fun finishesWhenTheNamedClassCannotBeLoaded() {
        // The extra set after createIntent replaces the class name stored under that key.
        val intent = NormalActivity.createIntent(app, HostedFragment::class.java).putExtra("fragmentClass", "no.such.Fragment")
        val activity = Robolectric.buildActivity(NormalActivity::class.java, intent).setup().get()

        assertTrue(activity.isFinishing)
    }
}
