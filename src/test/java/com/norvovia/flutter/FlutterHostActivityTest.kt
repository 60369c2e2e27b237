package com.norvovia.flutter

import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.norvovia.R
import com.norvovia.flutter.bridge.FlutterBridgeRegistry
import com.norvovia.flutter.model.FlutterPageSpec
import com.norvovia.flutter.navigation.FlutterHostActivity
import com.norvovia.ui.web.H5TopicLiveActivity
import com.vellevik.lib_base.utils.SPUtils
import io.flutter.embedding.android.FlutterFragment
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/**
 * A Flutter page runs on its own engine in FlutterHostActivity; its Dart side's calls are played
 * here through the engine's messenger.
 */
@RunWith(RobolectricTestRunner::class)
class FlutterHostActivityTest {

    private val controller = Robolectric.buildActivity(
        FlutterHostActivity::class.java,
        FlutterHostActivity.createIntent(ApplicationProvider.getApplicationContext(), FlutterPageSpec("/order", "test")),
    ).setup()
    private val activity = controller.get()
    private val engineId = (activity.supportFragmentManager.findFragmentById(R.id.flutter_host_container) as FlutterFragment).cachedEngineId
    private val dart: DartExecutor = FlutterEngineCache.getInstance().get(engineId)!!.dartExecutor

    /** Sends a call from the Dart side and returns what the platform answered. */
    private fun call(channel: String, method: String, arguments: Any? = null): Any? {
        var answer: Any? = "no answer"
        val delivered = dart.deliverFromDart(channel, MethodCall(method, arguments)) { reply ->
            (reply as MethodChannel.Reply).deliver(object : MethodChannel.Result {
                override fun success(result: Any?) { answer = result }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = errorCode }
                override fun notImplemented() { answer = "not implemented" }
            })
        }
        assertTrue("nothing listens on $channel", delivered)
        return answer
    }

    @Test
    fun thePageGetsItsBootstrapAndHasItsHostOpenNativePagesUntilItCloses() {
        val bootstrap = call(FlutterBridgeRegistry.CHANNEL_NAME, "getBootstrapContext") as Map<*, *>
        assertEquals("/order", bootstrap["route"])
        assertEquals("guest", bootstrap["authState"])

        call(FlutterBridgeRegistry.CHANNEL_NAME, "openNativePage", mapOf("page" to "tel", "params" to mapOf("phone" to "10086")))
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals(Uri.parse("tel:10086"), dial.data)

        controller.pause().stop().destroy()
        assertFalse(FlutterEngineCache.getInstance().contains(engineId))
    }

    @Test
    fun aMemberPageOfTheHomeOpensAsItsFlutterPageInTheCurrentRoom() {
        ShadowBuild.setManufacturer("HUAWEI")
        SPUtils.putString("KEY_FIRST_ZBID", "42")

        call(FlutterBridgeRegistry.CHANNEL_NAME, "homeMemberRegister", mapOf("url" to "https://m.example/live/m/member/privilege/?tab=a%20b&from=home"))

        val page = shadowOf(activity).nextStartedActivity.getParcelableExtra<FlutterPageSpec>("extra_flutter_page_spec")
        assertEquals(FlutterPageSpec("/member/privilege", "member", mapOf("tab" to "a b", "from" to "home", "zbid" to "42")), page)
    }

    @Test
    fun anOrderPageHandsItsBankCardPaymentToTheWebPage() {
        val channel = "com.norvovia.customapp/order_bridge/v1"
        assertEquals("android", (call(channel, "getPaymentContext") as Map<*, *>)["platform"])

        val answer = call(channel, "performPayment", mapOf("method" to "bankCard", "payload" to mapOf("url" to "https://pay.example/card/1"))) as Map<*, *>

        val page = shadowOf(activity).nextStartedActivity
        assertEquals(H5TopicLiveActivity::class.java.name, page.component?.className)
        assertEquals("https://pay.example/card/1", page.getStringExtra(H5TopicLiveActivity.EXTRA_URL))
        assertEquals("pending", answer["status"])
        assertEquals("invalid_bank_card_payload", (call(channel, "performPayment", mapOf("method" to "bankCard")) as Map<*, *>)["code"])
    }
}
