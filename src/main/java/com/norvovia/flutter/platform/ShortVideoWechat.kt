/*
 * Bridges Flutter method-channel calls to the WeChat SDK for two flows: sharing a web page to a
 * chat and requesting a subscribe message. Each flow allows one request in flight. That request is
 * held in object-level state: shareSession for shares, and subscription plus reserved for
 * subscriptions. Each Flutter result is answered through a single completion path. WeChat replies
 * come through onResponse, which routes share responses by transaction prefix and subscribe
 * responses by the matching reserved token.
 */
package com.norvovia.flutter.platform

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.vellevik.lib_base.utils.ActivityStackManager
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.util.UUID
import lifecycle.SimpleActivityLifecycleCallbacks

object ShortVideoWechat {

    private const val SHARE_TRANSACTION_PREFIX = "short_video_share:"
    /**
     * Delay after the host activity resumes before a sent share counts as cancelled; a WeChat
     * response arriving within it completes the share first and removes the pending check.
     */
    private const val SHARE_RETURN_GRACE_MS = 500L
    private val main = Handler(Looper.getMainLooper())
    private var reserved: String? = null
    private var subscription: ((Map<String, Any?>) -> Unit)? = null
    private var shareSession: ShortVideoWechatShareSession? = null

    fun onResponse(resp: BaseResp?): Boolean {
        val shareResp = resp as? SendMessageToWX.Resp
        val transaction = shareResp?.transaction
        // The prefix marks share responses; the session ignores a transaction that is not its own,
        // but the response is still reported as handled.
        if (shareResp != null && transaction?.startsWith(SHARE_TRANSACTION_PREFIX) == true) {
            shareSession?.complete(
                shareResp.transaction,
                shareResp.errCode == BaseResp.ErrCode.ERR_OK,
            )
            return true
        }

        val response = resp as? SubscribeMessage.Resp ?: return false
        if (subscription == null) return false
        // A reply whose reserved token differs from the pending request is left unhandled, so a
        // stale reply cannot complete a newer subscription.
        if (response.reserved != reserved) return false
        val accepted = response.errCode == BaseResp.ErrCode.ERR_OK &&
            response.action == "accept"
        complete(
            mapOf(
                "accepted" to accepted,
                "message" to (response.errStr ?: "未授权订阅"),
            ),
        )
        return true
    }

    fun share(args: Map<*, *>, result: MethodChannel.Result) {
        val activity = ActivityStackManager.currentActivity()
        val url = args["url"] as? String
        // A second share while shareSession is set answers false at once and leaves the running
        // share untouched.
        if (
            activity == null ||
            activity.isFinishing ||
            activity.isDestroyed ||
            url.isNullOrBlank() ||
            shareSession != null
        ) {
            result.success(false)
            return
        }
        val applicationContext = activity.applicationContext
        val api = try {
            WXAPIFactory.createWXAPI(
                applicationContext,
                "YOUR_WECHAT_APP_ID",
                true,
            ).also { api ->
                if (!api.isWXAppInstalled || !api.registerApp("YOUR_WECHAT_APP_ID")) {
                    api.detach()
                    result.success(false)
                    return
                }
            }
        } catch (_: Exception) {
            result.success(false)
            return
        }
        var glideTarget: CustomTarget<Bitmap>? = null
        val transaction = SHARE_TRANSACTION_PREFIX + UUID.randomUUID()
        var lifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null
        val timeout = Runnable { shareSession?.complete(transaction, false) }
        // Treats the share as cancelled when the host comes back after WeChat was opened.
        val cancelAfterReturn = Runnable {
            shareSession?.takeIf { it.transaction == transaction }?.onHostResumed()
        }
        // The session clears its callback before invoking it, so this teardown runs at most once.
        // Glide clearing and detach are posted, so they run after whichever callback triggered
        // completion has returned, which may be the target's own onResourceReady.
        val cleanupSession = { success: Boolean ->
            shareSession = null
            main.removeCallbacks(timeout)
            main.removeCallbacks(cancelAfterReturn)
            lifecycleCallbacks?.let { callbacks ->
                activity.application.unregisterActivityLifecycleCallbacks(callbacks)
            }
            main.post {
                glideTarget?.let { target -> Glide.with(applicationContext).clear(target) }
                api.detach()
            }
            result.success(success)
        }
        val session = ShortVideoWechatShareSession(
            transaction = transaction,
            callback = cleanupSession,
        )
        // Example: the request is sent, WeChat opens and the host pauses, which marks the session.
        // The user then returns, and onActivityResumed schedules the check 500 ms later; with no
        // response by then, the share completes as false. A pause before sending marks nothing, so
        // a later resume cancels nothing.
        lifecycleCallbacks = object : SimpleActivityLifecycleCallbacks {
            override fun onActivityResumed(resumedActivity: Activity) {
                if (resumedActivity !== activity) return
                main.removeCallbacks(cancelAfterReturn)
                main.postDelayed(cancelAfterReturn, SHARE_RETURN_GRACE_MS)
            }

            override fun onActivityPaused(pausedActivity: Activity) {
                if (pausedActivity !== activity) return
                main.removeCallbacks(cancelAfterReturn)
                session.onHostPaused()
            }

            override fun onActivityDestroyed(destroyedActivity: Activity) {
                if (destroyedActivity === activity) {
                    session.complete(transaction, false)
                }
            }
        }
        activity.application.registerActivityLifecycleCallbacks(lifecycleCallbacks)
        // The session is published before the thumbnail load, and send checks it is still current.
        // A share that timed out or lost its activity during the load therefore sends nothing.
        shareSession = session
        // Two-minute ceiling after which the share is reported as failed if nothing else has
        // finished it.
        main.postDelayed(timeout, 120_000)

        fun send(thumbData: ByteArray?) {
            if (shareSession !== session) {
                return
            }
            try {
                val request = SendMessageToWX.Req().apply {
                    this.transaction = transaction
                    scene = SendMessageToWX.Req.WXSceneSession
                    message = WXMediaMessage(WXWebpageObject(url)).apply {
                        // The title is cut to 512 UTF-16 units, and a trailing high surrogate is
                        // dropped so no character is split. Example: if unit 512 begins an emoji,
                        // the title ends up 511 units long.
                        title = (args["title"] as? String ?: "分享")
                            .take(512)
                            .dropLastWhile { Character.isHighSurrogate(it) }
                        description = (args["description"] as? String ?: "")
                            .take(1024)
                            .dropLastWhile { Character.isHighSurrogate(it) }
                        this.thumbData = thumbData
                    }
                }
                // checkArgs and sendReq failing both complete the share as false. Success only
                // marks the request as sent, and the share then waits for a response, the timeout
                // or the return-to-host check.
                if (!request.checkArgs() || !api.sendReq(request)) {
                    session.complete(transaction, false)
                } else {
                    session.onRequestSent()
                }
            } catch (_: Exception) {
                session.complete(transaction, false)
            }
        }
        try {
            val cover = (args["cover"] as? String)?.takeIf(String::isNotBlank)
            if (cover == null) {
                send(null)
                return
            }
            // Glide scales the cover to fit within 150x150. A load failure or an oversized
            // thumbnail still shares, just without thumbnail data.
            val target = object : CustomTarget<Bitmap>(150, 150) {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?,
                ) {
                    // runCatching turns a compression exception into a null thumbnail instead of
                    // failing the share.
                    val thumbnail = runCatching {
                        thumbnailBytes(resource)
                    }.getOrNull()
                    send(thumbnail)
                }

                override fun onLoadCleared(placeholder: Drawable?) = Unit
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    send(null)
                }
            }
            glideTarget = target
            Glide.with(applicationContext)
                .asBitmap()
                .load(cover)
                .centerInside()
                .timeout(10_000)
                .into(target)
        } catch (_: Exception) {
            session.complete(transaction, false)
        }
    }

    fun subscribe(args: Map<*, *>, result: MethodChannel.Result) {
        val activity = ActivityStackManager.currentActivity()
        val templateID = args["templateId"] as? String
        // A templateId of "-1" is treated the same as a missing one.
        if (activity == null || templateID.isNullOrBlank() || templateID == "-1") {
            result.success(mapOf("accepted" to false, "message" to "订阅模板未配置"))
            return
        }
        if (subscription != null) {
            result.success(mapOf("accepted" to false, "message" to "请先完成当前订阅"))
            return
        }

        val api = WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID", true)
        if (!api.isWXAppInstalled) {
            result.success(mapOf("accepted" to false, "message" to "请先安装微信"))
            return
        }
        val transaction = UUID.randomUUID().toString()
        // The token is stored and also sent with the request, so onResponse can match the reply
        // and the timer can tell whether this request is still pending.
        reserved = transaction
        subscription = { response -> result.success(response) }

        val request = SubscribeMessage.Req().apply {
            scene = 1
            this.templateID = templateID
            reserved = transaction
        }
        if (!api.sendReq(request)) {
            complete(mapOf("accepted" to false, "message" to "无法打开微信订阅"))
        }
        main.postDelayed({
            // The timer is never cancelled. The reserved check makes it do nothing once this
            // request has finished or a newer one has replaced it.
            if (reserved == transaction) complete(
                mapOf("accepted" to false, "message" to "订阅未完成，请重试"),
            )
        }, 120_000)
    }

    /**
     * Both fields are cleared before calling back, so each Flutter result is answered at most
     * once.
     */
    private fun complete(response: Map<String, Any?>) {
        val callback = subscription
        subscription = null
        reserved = null
        callback?.invoke(response)
    }

    /**
     * Tries JPEG quality 90, 75, 60, 45 and 30 in turn and returns the first encoding of at most
     * 32768 bytes. It returns null if none fits. Example: an image of 40 KB at 90 and 28 KB at 75
     * yields the quality-75 bytes.
     */
    internal fun thumbnailBytes(bitmap: Bitmap): ByteArray? {
        ByteArrayOutputStream().use { output ->
            for (quality in 90 downTo 30 step 15) {
                // Discards the previous attempt's bytes so each size check covers one encoding.
                output.reset()
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)) continue
                if (output.size() <= 32768) return output.toByteArray()
            }
            return null
        }
    }
}
