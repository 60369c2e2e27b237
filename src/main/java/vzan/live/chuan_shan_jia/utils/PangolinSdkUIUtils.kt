/*
 * Builds the drama SDK's detail, home and draw widgets and returns their fragments for hosting.
 * Each builder gets the widget factory from PangolinContentRuntime and a detail config from
 * createDetailConfig, and returns null if either is missing. The config carries the shared
 * listeners from PangolinDramaListeners and the hidden controls. When
 * PangolinContentRuntime.provider is set, manage ties each widget's destroy to its fragment's
 * onDestroy.
 */
package vzan.live.chuan_shan_jia.utils

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.bytedance.sdk.djx.IDJXWidget
import com.bytedance.sdk.djx.model.DJXDramaDetailConfig
import com.bytedance.sdk.djx.model.DJXDramaUnlockAdMode
import com.bytedance.sdk.djx.params.DJXWidgetDramaDetailParams
import com.bytedance.sdk.djx.params.DJXWidgetDramaHomeParams
import com.bytedance.sdk.djx.params.DJXWidgetDrawParams
import com.vellevik.lib_base.utils.ActivityStackManager

object PangolinSdkUIUtils {
    
    fun getDramaDetailFragment(
        id: Long, index: Int = 1
    ) :Fragment{
        // Never returns null: a missing factory, config, widget or fragment yields an empty
        // Fragment.
        return createDramaDetailWidget(id,index).manage()?.fragment ?: Fragment()
    }

    /**
     * Returns null without a widget factory or detail config; the activity is used only when a
     * provider is set.
     */
    fun createDramaDetailWidget(
        id: Long, index: Int = 1, activity: Activity? = ActivityStackManager.currentActivity()
    ): IDJXWidget? {
        val widgetFactory = PangolinContentRuntime.getWidgetFactory() ?: return null
        val detailConfig = createDetailConfig(activity) ?: return null
        val params = DJXWidgetDramaDetailParams.obtain(id, index, detailConfig)
        return widgetFactory.createDramaDetail(params)
    }

    fun createDramaHomeFragment(activity: Activity? = ActivityStackManager.currentActivity()): Fragment? {
        val widgetFactory = PangolinContentRuntime.getWidgetFactory() ?: return null
        val detailConfig = createDetailConfig(activity) ?: return null
        val widget = widgetFactory.createDramaHome(createHomeParams(detailConfig)).manage()
        return widget?.fragment
    }

    fun createDrawFragment(activity: Activity? = ActivityStackManager.currentActivity()): Fragment? {
        val widgetFactory = PangolinContentRuntime.getWidgetFactory() ?: return null
        val detailConfig = createDetailConfig(activity) ?: return null
        return widgetFactory.createDraw(createDrawParams(detailConfig)).manage()?.fragment
    }

    /**
     * Destroys the widget together with its fragment when a content provider is set.
     */
    private fun IDJXWidget?.manage(): IDJXWidget? {
        // Without a provider, the widget is returned with no destroy hook.
        if (PangolinContentRuntime.provider == null) {
            return this
        }
        // A null widget passes through as null, and a widget without a fragment is returned
        // unobserved.
        this@manage ?: return this
        val lifecycle = fragment?.lifecycle ?: return this
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onCreate(owner: LifecycleOwner) {
                super.onCreate(owner)

            }

            override fun onStart(owner: LifecycleOwner) {
                super.onStart(owner)

            }

            override fun onResume(owner: LifecycleOwner) {
                super.onResume(owner)

            }

            override fun onPause(owner: LifecycleOwner) {
                super.onPause(owner)

            }

            override fun onStop(owner: LifecycleOwner) {
                super.onStop(owner)

            }

            override fun onDestroy(owner: LifecycleOwner) {
                // The observer removes itself before destroying the widget, so the destroy runs
                // once per fragment.
                owner.lifecycle.removeObserver(this)
                this@manage.destroy()
            }
        })
        return this
    }

    private fun createDetailConfig(activity: Activity?): DJXDramaDetailConfig? {
        val provider = PangolinContentRuntime.provider
        val detailConfig = if (provider != null) {
            // With a provider, a null activity or a null config from the provider makes every
            // builder return null.
            if (activity == null) {
                return null
            }
            provider.getDramaDetailConfig(activity) ?: return null
        } else {
            // Without a provider, the config is built here. freeEpisodes falls back to 5 when the
            // sign bean or its freeEpisodes is null.
            DJXDramaDetailConfig.obtain(
                DJXDramaUnlockAdMode.MODE_COMMON,
                PangolinLoginUtils.getSignBean()?.freeEpisodes ?: 5, PangolinDramaListeners.detailListener()
            )
        }
        // Both config sources get the same ad and drama listeners and the same hidden like, favor,
        // bottom info and reward dialog.
        return detailConfig.adListener(PangolinDramaListeners.adListener()).listener(PangolinDramaListeners.dramaListener()).hideLikeButton(true).hideFavorButton(true).hideBottomInfo(true)
            .hideRewardDialog(true).setIcpTipsBottomMargin(132).setBottomOffset(68)
    }

    private fun createHomeParams(detailConfig: DJXDramaDetailConfig): DJXWidgetDramaHomeParams {
        // The home widget hides its back button and page title.
        return DJXWidgetDramaHomeParams.obtain(detailConfig).listener(PangolinDramaListeners.homeListener()).showBackBtn(false).showPageTitle(false)
    }

    private fun createDrawParams(activeDetailConfig: DJXDramaDetailConfig): DJXWidgetDrawParams {
        // The draw widget reuses the detail config and sets the ad and drama listeners again on
        // its own params. It also hides close, channel name, buttons and drama info.
        return DJXWidgetDrawParams.obtain().drawContentType(1).drawChannelType(1)
            .detailConfig(activeDetailConfig).listener(PangolinDramaListeners.drawListener()).adListener(PangolinDramaListeners.adListener())
            .dramaListener(PangolinDramaListeners.dramaListener()).hideClose(true, null).hideChannelName(true).hideLikeButton(true).hideFavorButton(true)
            .hideDramaInfo(true).hideDramaEnter(true).bottomOffset(0)

    }

}
