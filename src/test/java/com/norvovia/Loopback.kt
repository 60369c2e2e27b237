package com.norvovia

import android.os.Looper
import java.net.InetAddress
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.Shadows.shadowOf

/**
 * A server on the port of this machine that the build names in lib_base.network.host, where the
 * app's services send their requests in tests.
 */
fun loopbackServer(): MockWebServer = MockWebServer().apply {
    start(InetAddress.getByName("127.0.0.1"), System.getProperty("lib_base.network.host")!!.toHttpUrl().port)
}

fun MockWebServer.answer(json: String) = enqueue(MockResponse().setBody(json))

/**
 * Runs the main looper until condition holds, for work that hops between the IO dispatcher and
 * the main thread.
 */
fun idleUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met in ${timeoutMs}ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/**
 * The text of the latest toast, which ToastUtil shows in its own layout.
 */
fun latestToastText(): String? =
    org.robolectric.shadows.ShadowToast.getLatestToast()?.view
        ?.findViewById<android.widget.TextView>(com.vellevik.lib_base.R.id.tv_msg)?.text?.toString()

/**
 * Forgets the activities a test left open and clears their view models, whose collectors on the
 * process-wide flows would otherwise ask later tests' servers.
 */
fun forgetOpenActivities() = com.vellevik.lib_base.utils.ActivityStackManager.let { stack ->
    stack.activities.forEach {
        (it as? androidx.activity.ComponentActivity)?.viewModelStore?.clear()
        stack.onActivityDestroyed(it)
    }
}

/**
 * Forgets the roots the app's FileProvider read in an earlier test (it keeps them for the
 * process), whose files folder Robolectric has since replaced.
 */
fun forgetFileProviderRoots() =
    org.robolectric.util.ReflectionHelpers.getStaticField<HashMap<*, *>>(androidx.core.content.FileProvider::class.java, "sCache").clear()

/**
 * Frees Compose's main-thread dispatcher, one for the process: Robolectric empties the main
 * looper and resets the choreographer after each test, which can leave it waiting for a callback
 * that never runs, and then nothing recomposes.
 */
fun resetComposeDispatcher() {
    val dispatcher = androidx.compose.ui.platform.AndroidUiDispatcher.Main[kotlin.coroutines.ContinuationInterceptor]!!
    org.robolectric.util.ReflectionHelpers.setField(dispatcher, "scheduledTrampolineDispatch", false)
    org.robolectric.util.ReflectionHelpers.setField(dispatcher, "scheduledFrameDispatch", false)
    org.robolectric.util.ReflectionHelpers.setField(dispatcher, "choreographer", android.view.Choreographer.getInstance())
}
