/*
 * Shares text, web pages, videos and images to WeChat through the WeChat open SDK. Every public
 * share method hands a message builder to share, which checks that WeChat is installed, builds the
 * message on the IO dispatcher and validates it. It then sends the request and turns failures into
 * toasts. Images are saved to the cache directory, exposed through a FileProvider URI and granted
 * read access for the WeChat package, while thumbnails come from Glide with the app icon as
 * fallback. One lazily created IWXAPI instance serves all calls.
 */
package com.vellevik.lib_base.utils

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.core.graphics.drawable.toBitmap
import com.bumptech.glide.Glide
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.vellevik.lib_base.base.AppContextHolder2
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object ShareUtils {

    private const val TAG = "ShareUtils"

    private const val WECHAT_PACKAGE = "com.tencent.mm"

    // Lowest WeChat API level that accepts shared images through a FileProvider URI
    private const val MIN_WX_API_VERSION = 0x27000D00
    /**
     * SupervisorJob keeps one failed share from cancelling the scope, so later shares can still
     * launch; Main.immediate starts each launch without a redispatch when the caller is already on
     * the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Built on the first read of api, so the SDK is not touched until a share or isWeChatInstalled
     * runs; Kotlin's default lazy is synchronized, so concurrent first reads share one instance.
     */
    private val apiLazy: Lazy<IWXAPI> = lazy { createApi() }

    private fun createApi(): IWXAPI {
        return WXAPIFactory.createWXAPI(AppContextHolder2.getContext(), "", true).apply {
            registerApp("")
        }
    }

    private val api: IWXAPI
        get() = apiLazy.value

    fun shareUrl(url: String, title: String? = null, description: String? = null, thumbUrl: String? = null) =
        share { createUrlMessage(url, title, description, thumbUrl) }

    fun shareText(text: String) = share { createTextMessage(text) }

    fun shareVideo(videoUrl: String, title: String? = null, description: String? = null, thumbUrl: String? = null) =
        share { createVideoMessage(videoUrl, title, description, thumbUrl) }

    fun shareBitmap(bitmap: Bitmap) = share { createBitmapMessage(bitmap) }

    fun shareImageUrl(imageUrl: String) = share { createImageUrlMessage(imageUrl) }

    /**
     * The order is install check, then message building on Dispatchers.IO (builders may block up
     * to 20 seconds per Glide load), then checkArgs, then send. Any IllegalArgumentException, from
     * a require here or in a builder, ends in a toast of its own message.
     */
    private fun share(createMessage: () -> WXMediaMessage) {
        scope.launch {
            if (!isWeChatInstalled()) {
                ToastUtil.show("")
                return@launch
            }
            try {
                val message = withContext(Dispatchers.IO) { createMessage() }
                val request = ShareMessageFactory.toRequest(message)
                require(request.checkArgs()) { "分享内容不符合微信要求" }

                api.registerApp("")
                // Makes sure the failure toast is shown at most once
                val sendResultReported = AtomicBoolean(false)
                val sent = api.sendReq(request) { allowed ->
                    if (!allowed) {
                        reportSendFailure(sendResultReported)
                    }
                }
                // A false return means the request was not handed over; if the callback already
                // reported a refusal, the shared flag keeps this second report silent.
                if (!sent) {
                    reportSendFailure(sendResultReported)
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                LogUtils.e(TAG, "${error::class.java.simpleName}")
                val message = (error as? IllegalArgumentException)?.message ?: ""
                ToastUtil.show(message)
            }
        }
    }

    private fun reportSendFailure(sendResultReported: AtomicBoolean) {
        // compareAndSet succeeds only for the first caller, so of the callback report and the
        // return-value report, at most one toasts.
        if (sendResultReported.compareAndSet(false, true)) {
            ToastUtil.show("无法调起微信分享，请稍后重试")
        }
    }

    /**
     * Only a cancel or success stays quiet; any other code is both logged and shown as its number
     * in a toast.
     */
    fun onResponse(response: SendMessageToWX.Resp) {
        when (response.errCode) {
            BaseResp.ErrCode.ERR_USER_CANCEL -> LogUtils.d(TAG, "微信分享已取消")
            BaseResp.ErrCode.ERR_OK -> LogUtils.d(TAG, "")
            else -> {
                LogUtils.e(TAG, "${response.errCode}")
                ToastUtil.show("${response.errCode}")
            }
        }
    }

    private fun createBitmapMessage(bitmap: Bitmap): WXMediaMessage {
        require(!bitmap.isRecycled) { "" }
        return buildImageMessage(bitmap)
    }

    private fun createImageUrlMessage(imageUrl: String): WXMediaMessage {
        require(imageUrl.isNotBlank()) { "图片链接为空" }
        // Glide scales the image to fit inside a 2048 by 2048 box, keeping its aspect ratio,
        // before it is saved and shared.
        return fetchBitmap(imageUrl, 2048) { bitmap -> buildImageMessage(bitmap) }
    }

    private fun createTextMessage(text: String): WXMediaMessage =
        ShareMessageFactory.createTextMessage(text)

    private fun createUrlMessage(url: String, title: String?, description: String?, thumbUrl: String?): WXMediaMessage =
        ShareMessageFactory.createWebpageMessage(url, title, description).apply {
            thumbData = loadThumbnailBytes(thumbUrl)
        }

    private fun createVideoMessage(videoUrl: String, title: String?, description: String?, thumbUrl: String?): WXMediaMessage =
        ShareMessageFactory.createVideoMessage(videoUrl, title, description).apply {
            thumbData = loadThumbnailBytes(thumbUrl)
        }

    /**
     * The version check comes first, so an older WeChat gets the upgrade message before any cache
     * file is written. getUriForFile throws IllegalArgumentException when no provider matches the
     * authority, which share then toasts.
     */
    private fun buildImageMessage(bitmap: Bitmap): WXMediaMessage {
        require(api.wxAppSupportAPI >= MIN_WX_API_VERSION) { "微信版本过低，请升级微信后分享图片" }
        val context = AppContextHolder2.getContext()
        val imageFile = WechatShareImages.saveShareImage(context.cacheDir, bitmap)
        val imageUri: Uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            imageFile
        )
        context.grantUriPermission(WECHAT_PACKAGE, imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val imageObject = WXImageObject().apply {
            imagePath = imageUri.toString()
        }
        return WXMediaMessage(imageObject).apply {
            thumbData = WechatShareImages.compressToJpeg(bitmap)
        }
    }

    /**
     * Any exception from the SDK query counts as not installed, so share shows its toast and
     * stops.
     */
    fun isWeChatInstalled(): Boolean {
        return try {
            api.isWXAppInstalled
        } catch (error: Exception) {
            LogUtils.e(TAG, "${error::class.java.simpleName}")
            false
        }
    }

    /**
     * Falls back to the 128 by 128 app icon when thumbUrl is null, blank or fails to load; load
     * errors are logged and swallowed so a missing thumbnail never stops the share.
     */
    private fun loadThumbnailBytes(thumbUrl: String?): ByteArray {
        if (!thumbUrl.isNullOrBlank()) {
            try {
                return fetchBitmap(thumbUrl, 256) { bitmap -> bitmap.toBytes() }
            } catch (error: Exception) {
                LogUtils.e(TAG, "缩略图加载失败，使用应用图标：${error::class.java.simpleName}")
            }
        }
        val context = AppContextHolder2.getContext()
        val appIcon = context.packageManager.getApplicationIcon(context.packageName).toBitmap(
            128,
            128
        )
        return appIcon.toBytes()
    }

    /**
     * Blocks the calling thread until Glide delivers or 20 seconds pass, so it must run off the
     * main thread. disallowHardwareConfig yields a software bitmap whose pixels can be compressed.
     * transform runs before the finally clears the target, so the bitmap is used while Glide still
     * holds it.
     */
    private fun <T> fetchBitmap(url: String, size: Int, transform: (Bitmap) -> T): T {
        val requestManager = Glide.with(AppContextHolder2.getContext())
        val target = requestManager
            .asBitmap()
            .load(url)
            .disallowHardwareConfig()
            .fitCenter()
            .submit(size, size)
        return try {
            val bitmap = target.get(20, TimeUnit.SECONDS)
            transform(bitmap)
        } finally {
            requestManager.clear(target)
        }
    }

    private fun Bitmap.toBytes(): ByteArray = WechatShareImages.compressToJpeg(this)
}
