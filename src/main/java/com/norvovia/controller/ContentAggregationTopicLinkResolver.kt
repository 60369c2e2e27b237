/*
 * Builds live-room links from a topic and finds the follow share ID, taken directly when
 * authorized or otherwise fetched by topic ID.
 */
package com.norvovia.controller

import com.norvovia.bean.FollowInfoBean
import com.norvovia.bean.TopicBean
import java.net.URLEncoder

// @description: 主题跳转 URL 解析，用于根据 TopicBean 生成直播间 URL，并解析 FollowInfoBean 的分享 ID
object ContentAggregationTopicLinkResolver {

    fun buildLiveLink(
        topic: TopicBean,
        shareId: String?,
        timeStamp: Long
    ): String? {
        // Returns null when neither ID source yields a value.
        val roomId = topic.id ?: topic.IdValue() ?: return null
        // Only an intro-flagged topic of type 0 gets the introduce page.
        val path = if (topic.isGotoIntroduce == true && topic.types == 0) {
            "/live/LiveIntroduce-$roomId"
        } else {
            "/live/page/$roomId"
        }
        // A null share ID becomes empty, so both share parameters stay in the URL.
        val safeShareId = shareId ?: ""
        val encodedShareId = URLEncoder.encode(safeShareId, "UTF-8")
        return "$path?shauid=$encodedShareId&v=$timeStamp&agt=$encodedShareId"
    }

    suspend fun resolveFollowShareId(
        isAuth: Boolean,
        followInfo: FollowInfoBean?,
        topicId: String?,
        getFollowInfo: suspend (String) -> FollowInfoBean?
    ): String? {
        return if (isAuth) {
            followInfo?.followShareId
        } else {
            // A null or blank topic ID throws IllegalStateException before the lookup runs.
            val id = topicId?.takeIf { it.isNotBlank() }
                ?: error("直播间信息尚未就绪，请稍后重试")
            val info = getFollowInfo(id)
            info?.followShareId
        }
    }
}
