/*
 * Creates FlutterFragments bound to engines that already exist, either from a page spec or from a
 * raw engine id, and never lets the fragment destroy that engine.
 */
package com.norvovia.flutter.navigation

import com.norvovia.flutter.model.FlutterPageSpec
import io.flutter.embedding.android.FlutterFragment

object FlutterFragmentFactory {

    fun createCached(
        pageSpec: FlutterPageSpec,
    ): FlutterFragment {
        // With destroyEngineWithFragment(false) the engine outlives the fragment, so whoever
        // created it must release it.
        return FlutterFragment.withCachedEngine(pageSpec.fragmentEngineId())
            .destroyEngineWithFragment(false)
            .build()
    }

    /**
     * JvmOverloads gives Java callers a second overload that takes only the engine id and defaults
     * back handling to off.
     */
    @JvmOverloads
    fun createCached(
        engineId: String,
        shouldAutomaticallyHandleOnBackPressed: Boolean = false,
    ): FlutterFragment {
        // When true, the fragment takes system back presses and forwards them to the Flutter side
        // instead of leaving them to the activity.
        return FlutterFragment.withCachedEngine(engineId)
            .destroyEngineWithFragment(false)
            .shouldAutomaticallyHandleOnBackPressed(shouldAutomaticallyHandleOnBackPressed)
            .build()
    }
}
