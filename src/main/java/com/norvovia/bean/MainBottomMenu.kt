/*
 * A sealed base for bottom-menu entries in which each subtype supplies createFragment. getFragment
 * keeps the result in mFragment and builds a new one when the old one is detached or has no view.
 * The companion's factories choose a fragment variant when they are called: a Tbs or plain web
 * variant based on VzanSPUtils.isWebTbs(), a Flutter personal page, or a Flutter home page hosted
 * by the topmost FlutterBridgeHost activity.
 */
package com.norvovia.bean

import androidx.fragment.app.Fragment
import com.vellevik.lib_base.utils.ActivityStackManager
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.flutter.bridge.FlutterBridgeHost
import com.norvovia.flutter.engine.FlutterEngineManager
import com.norvovia.flutter.navigation.FlutterFragmentFactory
import com.norvovia.flutter.navigation.FlutterPageSpecs
import com.norvovia.flutter.navigation.FlutterPersonalFragment
import com.norvovia.ui.fragment.LiveHomeFragment
import com.norvovia.ui.fragment.MallMainFragment
import com.norvovia.ui.fragment.NativeHomeFragment
import com.norvovia.ui.fragment.Review1Fragment
import com.norvovia.ui.fragment.Review2Fragment
import com.norvovia.ui.web.H5HomeFragment
import com.norvovia.ui.web.MessageFragment
import com.norvovia.ui.web.OpenLinkFragment
import com.norvovia.ui.web.ShopMainFragment
import com.norvovia.ui.web.WeFragment
import com.norvovia.ui.web.tbs.TbsH5HomeFragment
import com.norvovia.ui.web.tbs.TbsMallMainFragment
import com.norvovia.ui.web.tbs.TbsMessageFragment
import com.norvovia.ui.web.tbs.TbsOpenLinkFragment
import com.norvovia.ui.web.tbs.TbsShopMainFragment
import com.norvovia.ui.web.tbs.TbsWeFragment
import com.norvovia.utils.LiveRoomsSwitchUtils
import vzan.live.chuan_shan_jia.fragments.HomeShortVideoFragment

/**
 * The field is marked JVM transient, so serializers that honor that modifier skip the fragment
 * instance.
 */
sealed class MainBottomMenu(@Transient var mFragment: Fragment? = null) {

    /**
     * May return null; createFlutterHomeFragment does when no host activity exists.
     */
    abstract fun createFragment(): Fragment?

    fun currentFragment(): Fragment? = mFragment

    /**
     * Example: the first call creates a fragment, and later calls reuse it while it is attached
     * and has a view. A fragment whose view was destroyed, or which has not yet created one, is
     * replaced by a new instance.
     */
    fun getFragment(): Fragment? {
        if (mFragment != null) {
            if (mFragment!!.isDetached || mFragment!!.view == null) {
                mFragment = createFragment()
            }
        } else {
            mFragment = createFragment()
        }
        // Returns null if createFragment did; the next call tries again.
        return mFragment
    }

    companion object {
        /**
         * The Tbs check runs on every call, so a changed preference affects fragments created
         * afterwards.
         */
        internal fun createHomeFragment(): Fragment = if (VzanSPUtils.isWebTbs()) TbsShopMainFragment.newInstance() else ShopMainFragment.newInstance()
        internal fun createLiveFragment() =
            LiveHomeFragment.newInstance()
        internal fun createShortVideoFragment() = HomeShortVideoFragment.newInstance()
        /**
         * The native-mine check takes precedence over the Tbs choice.
         */
        internal fun createWeFragment(): Fragment = if (LiveRoomsSwitchUtils.isNativeMine()) {
            FlutterPersonalFragment.newInstance()
        } else if (VzanSPUtils.isWebTbs()) {
            TbsWeFragment.createInstance()
        } else {
            WeFragment.newInstance()
        }
        /**
         * Returns null when no activity on the stack implements FlutterBridgeHost.
         */
        internal fun createFlutterHomeFragment(): Fragment? {
            // Uses the topmost activity that can host Flutter pages
            val activity = ActivityStackManager.activities.lastOrNull { it is FlutterBridgeHost } as? FlutterBridgeHost ?: return null
            // A missing room id or user id becomes an empty string rather than null.
            val roomId = LiveRoomsSwitchUtils.getZBId().orEmpty()
            val userId = VzanSPUtils.getCookieBean()?.id.orEmpty()
            val spec = FlutterPageSpecs.homePage(
                zbId = roomId,
                userId = userId,
                showBack = false
            )
            // The fragment is built around the engine id returned for this spec and activity.
            return FlutterFragmentFactory.createCached(
                FlutterEngineManager.getOrCreateFragmentEngineId(spec, activity)
            )
        }
        internal fun createNativeHomeFragment() =
            NativeHomeFragment.newInstance()
        internal fun createReview1Fragment() =
            Review1Fragment.create()
        internal fun createReview2Fragment() =
            Review2Fragment.newInstance()
        /**
         * The url is passed through as-is, including null.
         */
        internal fun createMsgFragment(url: String?): Fragment = if (VzanSPUtils.isWebTbs()) TbsMessageFragment.newInstance(url) else MessageFragment.newInstance(url)
        internal fun createMallFragment(): Fragment = if (VzanSPUtils.isWebTbs()) {
            TbsMallMainFragment.create()
        } else {
            MallMainFragment.createFragment()
        }
        internal fun createH5HomeFragment(): Fragment = if (VzanSPUtils.isWebTbs()) TbsH5HomeFragment.newInstance() else H5HomeFragment.newInstance()
        /**
         * A null url becomes an empty string before it reaches either fragment.
         */
        internal fun createOpenLinkFragment(url: String?): Fragment = if (VzanSPUtils.isWebTbs()) TbsOpenLinkFragment.newInstance(url.orEmpty()) else OpenLinkFragment.newInstance(url.orEmpty())

    }
}
