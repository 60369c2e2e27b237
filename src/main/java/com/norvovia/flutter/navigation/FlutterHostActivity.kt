/*
 * Shows one Flutter page full-screen. The intent carries a FlutterPageSpec; onCreate creates a
 * dedicated engine for it through FlutterEngineManager and puts a cached-engine fragment into the
 * container, and onDestroy releases that engine because the fragment is built not to. Activity
 * results are started through the fragment, so they come back to it through the activity's normal
 * fragment dispatch. Bridge calls are served by a delegate the activity exposes through
 * FlutterBridgeHost.
 */
package com.norvovia.flutter.navigation

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.vellevik.lib_base.utils.LogUtils
import com.norvovia.R
import com.norvovia.flutter.bridge.FlutterBridgeHost
import com.norvovia.flutter.bridge.FlutterBridgeHostDelegate
import com.norvovia.flutter.engine.FlutterEngineManager
import com.norvovia.flutter.model.FlutterPageSpec

class FlutterHostActivity : FragmentActivity(), FlutterBridgeHost {

    /**
     * Built during construction, before onCreate, with this activity and a callback that points
     * back to it.
     */
    private val flutterBridgeDelegate: FlutterBridgeHostDelegate =
        FlutterBridgeHostDelegate(this, FlutterHostBridgeCallback(this))

    override fun getFlutterBridgeDelegate(): FlutterBridgeHostDelegate = flutterBridgeDelegate

    private var pageSpec: FlutterPageSpec? = null
    private var engineId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Passing null instead of savedInstanceState keeps earlier fragments from being restored,
        // so the container is filled only by the replace below.
        super.onCreate(null)
        setContentView(R.layout.activity_flutter_host)

        // Without the extra the activity fails at start with this exception; createIntent is what
        // sets it.
        pageSpec = intent.getParcelableExtra(EXTRA_PAGE_SPEC)
            ?: throw IllegalArgumentException("FlutterHostActivity 缺少页面参数")

        val spec = pageSpec!!
        // The engine must exist before the fragment attaches, because the fragment looks it up by
        // this id.
        val activityEngineId = FlutterEngineManager.createActivityEngine(spec, this)
        // Kept so onDestroy can release the same engine.
        engineId = activityEngineId
        // Committing now makes the fragment findable by FRAGMENT_TAG as soon as onCreate returns,
        // and allowing state loss avoids an exception if state was already saved.
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.flutter_host_container,
                FlutterFragmentFactory.createCached(activityEngineId, shouldAutomaticallyHandleOnBackPressed = true),
                FRAGMENT_TAG,
            )
            .commitNowAllowingStateLoss()
    }

    override fun onDestroy() {
        // Nothing is released when onCreate failed before an engine was created.
        engineId?.let(FlutterEngineManager::destroyActivityEngine)
        engineId = null
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        // Starting through the fragment routes the result back to that fragment, so Flutter
        // plugins receive it.
        val fragment = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG)
        if (fragment != null) {
            LogUtils.log("FlutterHostActivity", "startActivityForResult delegated to FlutterFragment requestCode=$requestCode")
            fragment.startActivityForResult(intent, requestCode)
        } else {
            // Used when the fragment is not attached, for example before onCreate has finished;
            // the result then reaches only the activity.
            LogUtils.log("FlutterHostActivity", "startActivityForResult fallback to Activity requestCode=$requestCode")
            @Suppress("DEPRECATION")
            super.startActivityForResult(intent, requestCode)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        LogUtils.log(
            "FlutterHostActivity",
            "onActivityResult requestCode=$requestCode resultCode=$resultCode hasData=${data != null} dataUri=${data?.data} clipCount=${data?.clipData?.itemCount ?: 0}",
        )
        // The super call is what hands the result on to the fragments, so it must stay.
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        LogUtils.log("FlutterHostActivity", "onActivityResult dispatched to fragments")
    }

    companion object {
        private const val EXTRA_PAGE_SPEC = "extra_flutter_page_spec"
        /**
         * The same tag is used by the replace in onCreate and the lookup in
         * startActivityForResult.
         */
        private const val FRAGMENT_TAG = "flutter_host_fragment"

        fun createIntent(
            context: Context,
            pageSpec: FlutterPageSpec,
        ): Intent {
            return Intent(context, FlutterHostActivity::class.java)
                .putExtra(EXTRA_PAGE_SPEC, pageSpec)
        }
    }
}
