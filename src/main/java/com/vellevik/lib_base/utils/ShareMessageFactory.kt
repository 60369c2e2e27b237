/*
 * Wraps text, webpage and video payloads in WeChat media messages and copies the title and
 * description onto each one. toRequest turns a finished message into a send request aimed at a
 * single chat.
 */
package com.vellevik.lib_base.utils

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXVideoObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject

/**
 * Builds the WeChat messages ShareUtils sends, and the request that sends one to a chat.
 */
object ShareMessageFactory {

    fun toRequest(message: WXMediaMessage): SendMessageToWX.Req {
        return SendMessageToWX.Req().apply {
            // Two requests built in the same millisecond get the same transaction id.
            transaction = "share${System.currentTimeMillis()}"
            this.message = message
            // WXSceneSession targets a chat, not Moments or favourites.
            scene = SendMessageToWX.Req.WXSceneSession
        }
    }

    fun createTextMessage(text: String): WXMediaMessage {
        return WXMediaMessage(WXTextObject(text)).apply {
            description = text
        }
    }

    fun createWebpageMessage(url: String, title: String?, description: String?): WXMediaMessage {
        return WXMediaMessage(WXWebpageObject(url)).apply {
            this.title = title
            this.description = description
        }
    }

    fun createVideoMessage(url: String, title: String?, description: String?): WXMediaMessage {
        // Only the video URL is set, and no thumbnail is attached.
        val video = WXVideoObject().apply { videoUrl = url }
        return WXMediaMessage(video).apply {
            this.title = title
            this.description = description
        }
    }
}
