/*
 * Implementers supply only getFlutterBridgeDelegate; each other member has a default, which
 * forwards to the delegate unchanged except for goods-detail-ready and home video fullscreen,
 * which do nothing. A screen overrides just the calls it handles differently.
 */
package com.norvovia.flutter.bridge

import com.norvovia.flutter.model.FlutterBootstrapContext
import com.norvovia.flutter.model.FlutterNativePageRequest

/**
 * A screen that shows Flutter pages and answers their bridge calls; by default each call goes to
 * the screen's FlutterBridgeHostDelegate.
 */
interface FlutterBridgeHost {

    /**
     * Every default calls this anew on each bridge call, so it must be usable whenever Flutter
     * calls in.
     */
    fun getFlutterBridgeDelegate(): FlutterBridgeHostDelegate

    /**
     * The delegate's set is passed on as is, null included.
     */
    fun flutterHomeComponentCapabilities(): Set<String>? = getFlutterBridgeDelegate().homeComponentCapabilities()

    fun onFlutterGetQuickSwitchRooms(callback: (Map<String, Any>) -> Unit) =
        getFlutterBridgeDelegate().getQuickSwitchRooms(callback)

    fun onFlutterRequestLogin(source: String) = getFlutterBridgeDelegate().requestLogin(source)

    fun onFlutterSwitchQuickSwitchRoom(id: String, callback: (Boolean) -> Unit) =
        getFlutterBridgeDelegate().switchQuickSwitchRoom(id, callback)

    /**
     * Does nothing unless a screen overrides it.
     */
    fun onFlutterGoodsDetailContentReady() = Unit

    fun onFlutterCloseRequested() = getFlutterBridgeDelegate().close()

    fun onFlutterHomeTopicSubscribe(
        request: FlutterHomeTopicSubscriptionRequest,
        callback: (FlutterHomeTopicSubscriptionResult) -> Unit
    ) = getFlutterBridgeDelegate().subscribeHomeTopic(request, callback)

    /**
     * Returns the delegate's Boolean; the URL comes back through callback.
     */
    fun onFlutterHomeMemberRegister(
        registerUrl: String,
        bootstrapInfo: FlutterBootstrapContext,
        callback: (String) -> Unit
    ): Boolean = getFlutterBridgeDelegate().openMemberRegistration(registerUrl, bootstrapInfo, callback)

    fun onFlutterOpenNativePage(request: FlutterNativePageRequest) = getFlutterBridgeDelegate().openNativePage(request)

    /**
     * Fullscreen changes are ignored unless a screen overrides this.
     */
    fun onFlutterHomeVideoFullscreen(isFullscreen: Boolean) = Unit
}
