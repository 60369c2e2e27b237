/*
 * A JavaScript bridge that receives a file URL from the page. It hands the URL to
 * FileDownloadHelper on the main thread of the host fragment's lifecycle scope.
 */
package com.norvovia.ui.web

import android.webkit.JavascriptInterface
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference

/**
 * 页面文件下载的 JS 桥，页面中名为 window.downloadManager：下载文件后提供打开或分享。
 */
class DownloadManagerInterface(fragment: Fragment) {

    /**
     * A weak reference, so the bridge held by the WebView does not keep a destroyed fragment
     * alive.
     */
    private val fragmentRef = WeakReference(fragment)

    @JavascriptInterface
    fun downloadFile(fileUrl: String?) {
        // If the fragment has already been collected, or is detached from its activity, the call
        // is dropped silently.
        val fragment = fragmentRef.get() ?: return
        fragment.lifecycleScope.launch(Dispatchers.Main) {
            val activity = fragment.activity ?: return@launch
            FileDownloadHelper.downloadAndOpen(activity, fileUrl)
        }
    }
}
