package com.norvovia.ui.web

import androidx.fragment.app.FragmentActivity
import com.norvovia.utils.IntentUtils

/**
 * Opens the H5 topic live page when a url is given.
 */
suspend fun openUrlPageLive(topicUrl: String?, activity: FragmentActivity) {
    // A null url does nothing; an empty string is still passed on.
    if (topicUrl != null) {
        IntentUtils.startH5TopicLiveActivity(activity, topicUrl)
    }
}
