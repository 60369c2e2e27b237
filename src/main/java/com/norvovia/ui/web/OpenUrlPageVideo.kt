package com.norvovia.ui.web

import com.norvovia.bean.VideoPlayerBean
import com.norvovia.ui.fragment.VideoPlayFragment

/**
 * Plays the given topic url in the video player.
 */
suspend fun openUrlPageVideo(topicUrl: String) {
    // No check is made on the url before it is played.
    VideoPlayFragment.launch(VideoPlayerBean(topicUrl))
}
