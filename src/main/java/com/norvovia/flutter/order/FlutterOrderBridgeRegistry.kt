package com.norvovia.flutter.order

import android.app.Application
import com.norvovia.flutter.bridge.FlutterBridgeHost
import com.norvovia.flutter.model.FlutterPageSpec
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * The order channel of each Flutter engine: Flutter's order pages ask it for the payment context
 * and hand it payment commands, which AndroidOrderPaymentHandler carries out on the bound host.
 */
object FlutterOrderBridgeRegistry {
    private const val CHANNEL_NAME = "com.norvovia.customapp/order_bridge/v1"

    private class Binding(val channel: MethodChannel, var host: WeakReference<FlutterBridgeHost>? = null)

    private val bindings = ConcurrentHashMap<String, Binding>()

    fun attach(engineId: String, engine: FlutterEngine, application: Application, pageSpec: FlutterPageSpec) {
        detach(engineId)
        val binding = Binding(MethodChannel(engine.dartExecutor.binaryMessenger, CHANNEL_NAME))
        binding.channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "getPaymentContext" -> result.success(AndroidOrderPaymentHandler.paymentContext())
                "performPayment" -> {
                    val activity = binding.host?.get()?.getFlutterBridgeDelegate()?.activity
                    val command = call.arguments as? Map<*, *>
                    if (activity == null || command == null) {
                        result.error("host_unavailable", "no host for ${pageSpec.route}", null)
                    } else {
                        result.success(AndroidOrderPaymentHandler.perform(activity, command))
                    }
                }
                else -> result.notImplemented()
            }
        }
        bindings[engineId] = binding
    }

    fun bindHost(engineId: String, host: FlutterBridgeHost?) {
        bindings[engineId]?.host = host?.let { WeakReference(it) }
    }

    /** Clears the host only when it is the one given, or any host when none is given. */
    fun unbindHost(engineId: String, host: FlutterBridgeHost? = null) {
        val binding = bindings[engineId] ?: return
        if (host == null || binding.host?.get() === host) binding.host = null
    }

    fun detach(engineId: String) {
        bindings.remove(engineId)?.channel?.setMethodCallHandler(null)
    }
}
