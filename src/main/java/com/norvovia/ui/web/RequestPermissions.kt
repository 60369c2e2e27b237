package com.norvovia.ui.web

import androidx.fragment.app.FragmentActivity
import com.vellevik.lib_base.utils.LogUtils
import org.json.JSONObject
import com.hjq.permissions.XXPermissions
import permission.PermissionMessage

/**
 * Requests the given permissions and reports the result to the page's
 * JavaScript callback, if one is named.
 */
suspend fun requestPermissions(
    permissionsList: List<String>,
    iface: NewAndroidInterface,
    activity: FragmentActivity,
    promptMessage: String,
    callbackName: String
) {
    // Log text is capped at 32 entries of 128 chars each; further entries become "...".
    val perStr = permissionsList.joinToString(limit = 32) { it.take(128) }
    iface.logMessage("requestPermissions permissions = $perStr")
    XXPermissions.with(activity)
        .permission(permissionsList)
        .interceptor(PermissionMessage(promptMessage))
        .request { _, allGranted ->
            iface.logMessage("requestPermissions permissions = $perStr allGranted = $allGranted")
            // An empty name means the page wants no result callback.
            if (callbackName.isNotEmpty()) {
                // The name goes in as a quoted literal, not as code; "a.b.cb" calls
                // window.a.b.cb(true), and a missing step or non-function calls nothing.
                iface.evaluateJavascript(callbackScript(callbackName, allGranted))
                LogUtils.log("=========allGranted========$allGranted")
            }
        }
}

/**
 * Builds a script that looks up [callbackName] as a dotted property path on
 * window and calls it with [allGranted]; the name is passed as a string literal.
 */
private fun callbackScript(callbackName: String, allGranted: Boolean): String =
    "javascript:(function(n,v){var p=n.split('.'),o=window;" +
        "for(var i=0;i<p.length-1&&o!=null;i++){o=o[p[i]];}" +
        "var k=p[p.length-1];" +
        "if(o!=null&&typeof o[k]==='function'){o[k](v);}" +
        "})(${JSONObject.quote(callbackName)},$allGranted)"
