/*
 * Tracks one share transaction and ensures its completion callback fires at most once, whichever
 * event ends the share first.
 */
package com.norvovia.flutter.platform

internal class ShortVideoWechatShareSession(
    val transaction: String,
    private var callback: ((Boolean) -> Unit)?,
) {
    private var requestSent = false
    private var hostPausedAfterSend = false

    fun onRequestSent() {
        requestSent = true
    }

    fun onHostPaused() {
        if (requestSent) hostPausedAfterSend = true
    }

    /**
     * Only a pause after the request was sent counts as having left for WeChat.
     */
    fun onHostResumed() =
        hostPausedAfterSend && complete(transaction, false)

    fun complete(transaction: String?, success: Boolean): Boolean {
        if (transaction != this.transaction) return false
        val callback = this.callback ?: return false
        this.callback = null
        callback(success)
        return true
    }
}
