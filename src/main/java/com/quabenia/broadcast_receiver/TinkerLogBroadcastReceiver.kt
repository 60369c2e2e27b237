package com.quabenia.broadcast_receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.norvovia.uploadtool.LogUploadInfoUtils

/**
 * Receives the patch process's log lines (action com.quabenia.broadcast_receiver.TINKER_LOG, the
 * line in "msg") and reports them as patch events.
 */
class TinkerLogBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val message = intent.getStringExtra("msg") ?: return
        LogUploadInfoUtils.uploadInfo(7201, "0", 0L, "&event=patch\n&msg=$message")
    }
}
