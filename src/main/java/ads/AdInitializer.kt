package ads

import android.app.Activity
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import org.json.JSONObject

/**
 * The ad SDK as the app starts it: AppStartActivity and RewardVideoBridge create the app module's
 * implementation (com.norvovia.ads.AdInitializerImpl) by reflection, so a build without one shows
 * no ads.
 */
interface AdInitializer {

    fun initialize()

    fun destroy()

    /**
     * Shows the splash ad in adsContainer. onAdFinished runs when no ad can be shown,
     * onAmpsAdDismiss when a shown ad is closed.
     */
    fun loadSplashAd(activity: Activity, adsContainer: FrameLayout, onAdFinished: () -> Unit, onAmpsAdDismiss: () -> Unit)

    fun loadReward(adId: String?, userId: String?, extend: String?, activity: FragmentActivity?, callBack: RewardCallback)

    /**
     * Receives each rewarded-video event as JSON: eventType, adType and the event's own fields.
     */
    interface RewardCallback {
        fun onEvent(json: JSONObject)
    }
}
