/*
 * Opens VideoPlayFragment with topicUrl wrapped in a VideoPlayerBean, the same steps as
 * StartTopicLivePageCoroutine.
 */
package com.norvovia.ui.web

import com.norvovia.bean.VideoPlayerBean
import com.norvovia.ui.fragment.VideoPlayFragment

internal class StartCostomLivePageCoroutine(private val topicUrl: String) {

    suspend fun start() {
        VideoPlayFragment.launch(VideoPlayerBean(topicUrl))
    }
}
