/*
 * Turns a traffic-setting type and value into a route (agent card, URL to open, or none), builds
 * the QR popup state, and sets query parameters on URLs. resolveRoute returns null when zbid is
 * blank or a required value is missing, and NoRoute for unknown types.
 */
package com.norvovia.controller

import com.norvovia.bean.InuseTemplateBean
import java.net.URLEncoder

object PrivateDomainTrafficRouting {

  sealed class RoutingResult {
    object AgentCardRoute : RoutingResult()
    data class Navigate(val url: String) : RoutingResult()
    object NoRoute : RoutingResult()
  }

  /**
   * URLEncoder form-encodes spaces as '+', so "a b" ends as "a%20b".
   */
  fun urlEncode(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

  /**
   * Null when the bean or its QR code is null or blank.
   */
  fun buildQrCodeResult(bean: InuseTemplateBean?): PopupState2.ShowOfficialAccount? {
    return bean?.myQRCode
      ?.takeIf { !it.isNullOrBlank() }
      ?.let { PopupState2.ShowOfficialAccount(bean.myQRName.orEmpty(), it) }
  }

  fun resolveRoute(
    type: String?,
    value: String?,
    zbid: String,
    uid: String?,
    baseUrl: String? = null,
    source: String = "7",
  ): RoutingResult? {
    if (zbid.isBlank()) return null
    return when (type) {
      "agent_card" -> RoutingResult.AgentCardRoute
      "cwx_kf_code" -> {
        val rawUrl = value?.takeIf { it.isNotBlank() } ?: return null
        RoutingResult.Navigate(rawUrl)
      }
      "jump_link" -> {
        val rawUrl = value?.takeIf { it.isNotBlank() } ?: return null
        // A null or blank uid is sent as "0".
        val uidValue = uid?.takeIf { it.isNotBlank() } ?: "0"
        RoutingResult.Navigate(rawUrl.appendQueryParam("vzuid", uidValue).appendQueryParam("vzlid", zbid))
      }
      "real_time_customer_service" -> {
        val encodedZbid = urlEncode(zbid)
        val encodedSource = urlEncode(source)
        val path = "/customerservice/h5/chat-session?zbid=$encodedZbid&source=$encodedSource"
        val url = baseUrl?.takeIf { it.isNotBlank() }?.let { "${it.trimEnd('/')}$path" } ?: path
        RoutingResult.Navigate(url)
      }
      else -> RoutingResult.NoRoute
    }
  }

  // Replaces an existing query parameter or appends it; a '?' after '#' counts as an existing query.
  fun String?.appendQueryParam(arg: String, value: String): String {
    if (this.isNullOrBlank()) return this.orEmpty()
    val encodedArg = urlEncode(arg)
    val encodedValue = urlEncode(value)
    val newQueryPart = "$encodedArg=$encodedValue"
    // Group 1 keeps the preceding '?' or '&'; matching ignores case and replaces every occurrence.
    val argPattern = Regex("([?&])${Regex.escape(encodedArg)}=([^&#]*)", RegexOption.IGNORE_CASE)
    return if (argPattern.containsMatchIn(this)) {
      argPattern.replace(this) { matchResult -> "${matchResult.groupValues[1]}$newQueryPart" }
    } else {
      // With no '#', the whole string is checked, so "a?b=1" gets '&'.
      val hasQueryInFragment = this.substringAfter('#', this).contains('?')
      val separator = if (hasQueryInFragment) '&' else '?'
      "$this$separator$newQueryPart"
    }
  }
}
