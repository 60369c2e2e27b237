package com.norvovia.flutter.bridge

import com.norvovia.utils.LiveRoomsSwitchUtils

/**
 * Opens the agent centre of room zbId on the room's domain; an agent entry opens it with the
 * agent's own encrypted id.
 */
internal suspend fun openAgentCenterFlow(zbId: String, delegate: FlutterBridgeHostDelegate, isAgentEntry: Boolean) {
    val url = "${LiveRoomsSwitchUtils.getDomainUrl().removeSuffix("/")}/live/m/agent/index?zbid=$zbId"
    delegate.launchAgentPage(url, isAgentEntry)
}
