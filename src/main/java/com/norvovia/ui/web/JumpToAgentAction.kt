/*
 * Appends the user's encrypted uid to the URL, then opens the agent screen with the agent
 * encrypted id as the third argument.
 */
package com.norvovia.ui.web

import androidx.fragment.app.FragmentActivity
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.utils.IntentUtils

fun jumpToAgentAction(url: String?, activity: FragmentActivity) {
    val uidParam = if (url != null) {
        // With an existing query, "a?x=1" becomes "a?x=1&uid=…"; without one, "a" becomes
        // "a?uid=…".
        if (url.contains("?")) {
            "&uid=${VzanSPUtils.getEncryId()}"
        } else {
            "?uid=${VzanSPUtils.getEncryId()}"
        }
    } else {
        // A null URL yields a null suffix, so the activity receives an empty string.
        null
    }
    IntentUtils.startAgentActivity(activity, "${url.orEmpty()}${uidParam.orEmpty()}", VzanSPUtils.getAgentEncryId())
}
