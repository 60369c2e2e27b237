/*
 * Same URL building as jumpToAgentAction, but passes the user's encrypted id rather than the
 * agent's.
 */
package com.norvovia.ui.web

import androidx.fragment.app.FragmentActivity
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.utils.IntentUtils

fun jumpToAgentApplyAction(url: String?, activity: FragmentActivity) {
    val uidParam = if (url != null) {
        // With an existing query, "a?x=1" gets "&uid=…"; otherwise "a" gets "?uid=…".
        if (url.contains("?")) {
            "&uid=${VzanSPUtils.getEncryId()}"
        } else {
            "?uid=${VzanSPUtils.getEncryId()}"
        }
    } else {
        // A null URL yields a null suffix, so the activity receives an empty string.
        null
    }
    IntentUtils.startAgentActivity(activity, "${url.orEmpty()}${uidParam.orEmpty()}", VzanSPUtils.getEncryId())
}
