/*
 * Checks WebView URLs against the rules in DomainGuardHolder.domainGuard using a
 * NavigationDecider. A blocked URL is reported and may get a modal dialog. shouldBlockRequest
 * sends main-frame requests that have a user gesture through checkNavigation, which starts a new
 * navigation in the decider, dismisses any old dialog and records lastUrl. All other requests go
 * straight to reportBlocked. Reports go to the configured callback, or to AppAnalytics when none
 * is set, along with the navigation trace. Dialogs are posted to the main thread and shown only if
 * their decision's generation is still current. configure sets the source label and hooks, and
 * reset clears the hooks, the decider, pending posts and the dialog.
 */
package com.norvovia.ui.web.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import android.widget.ScrollView
import android.widget.TextView
import com.vellevik.lib_base.logging.AppAnalytics

class WebViewDomainGuard(
    private val context: Context,
    private val engine: String,
    private val stopLoading: () -> Unit,
) {
    /**
     * Dialog work is posted here so it always runs on the main thread, whatever thread the check
     * ran on; reset removes every pending post.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val ruleSet = NavigationDecider()
    private val requestTracker = WebNavigationTrace()
    private var dialog: AlertDialog? = null
    @Volatile
    var lastUrl: String? = null
        private set
    private var source = "webview"
    private var stopUi: () -> Unit = {}
    private var reportCallback: ((String?, Map<String, Any?>) -> Unit)? = null

    /**
     * A blocked start returns true without entering the page in the trace; otherwise the trace
     * records this URL against the previous lastUrl.
     */
    fun blockOnPageStart(url: String?): Boolean {
        if (reportBlocked(url, "onPageStarted", isMainFrame = true)) {
            return true
        }
        requestTracker.enterPage(url, lastUrl)
        return false
    }

    fun shouldBlockRequest(url: String?, stage: String, isMainFrame: Boolean?, hasGesture: Boolean?): Boolean {
        // A null flag counts as false, so only a confirmed main-frame, gesture-driven request
        // starts a new navigation.
        return if (isMainFrame == true && hasGesture == true) {
            checkNavigation(url, stage, hasGesture)
        } else {
            reportBlocked(url, stage, isMainFrame, hasGesture)
        }
    }

    fun checkNavigation(url: String?, stage: String, hasGesture: Boolean? = null): Boolean {
        // If the decider refuses to begin a navigation, nothing is reported, and the answer is
        // whether a decision is still pending.
        if (!ruleSet.beginNavigation(url)) return hasRules()
        dialog?.dismiss()
        dialog = null
        lastUrl = url
        return reportBlocked(url, stage, isMainFrame = true, hasGesture = hasGesture)
    }

    fun reportBlocked(
        url: String?,
        stage: String,
        isMainFrame: Boolean? = null,
        hasGesture: Boolean? = null,
    ): Boolean {
        // A null decision means the URL passes; any non-null decision blocks, whether or not it is
        // logged or prompted.
        val decision = ruleSet.decide(url, DomainGuardHolder.domainGuard) ?: return false
        if (decision.log) {
            val match = decision.match
            val properties = mapOf(
                "stage" to stage,
                "rule" to match?.rule,
                "matched" to match?.matched,
                "host" to match?.host,
                "hasGesture" to hasGesture,
                "isForMainFrame" to isMainFrame,
                "result" to if (decision.prompt) "blocked" else "blocked_silent",
            )
            // The callback replaces analytics when it is set. Reporting errors are swallowed, so
            // the URL stays blocked. In the merged map, later maps win on shared keys.
            runCatching {
                reportCallback?.invoke(url, properties)
                    ?: AppAnalytics.trackEvent(
                        "webview.url.blocked",
                        requestTracker.currentTrace(url, lastUrl) + properties + mapOf(
                            "webView" to engine,
                            "fragment" to source,
                        ),
                        module = "webview",
                        level = "warn",
                    )
            }
        }
        // The dialog is deferred to the main thread, and true is returned at once.
        if (decision.prompt) mainHandler.post { showBlockedDialog(decision, url) }
        return true
    }

    private fun showBlockedDialog(decision: NavigationDecider.Decision, url: String?) {
        // Drops the dialog when the decider no longer treats this decision's generation as
        // current.
        if (!ruleSet.isCurrentGeneration(decision.generation)) return
        // Loading and UI are stopped even when no live activity is found to show the dialog.
        stopLoading()
        stopUi()
        val activity = context.findActivity()
        if (activity == null || activity.isFinishing || activity.isDestroyed) return
        // Converts 24dp to pixels; at density 3 this is 72px.
        val padding = (24 * context.resources.displayMetrics.density).toInt()
        val message = TextView(activity).apply {
            setPadding(padding, padding, padding, padding)
            setTextIsSelectable(true)
            text = "链接：${url.orEmpty()}\n\n该链接域名已被禁止访问，已停止加载。"
        }
        // The dialog cannot be cancelled, so only the button closes it. It is kept so that a later
        // navigation or reset can dismiss it.
        dialog = AlertDialog.Builder(activity)
            .setTitle("访问受限")
            .setView(ScrollView(activity).apply { addView(message) })
            .setPositiveButton("确定", null)
            .setCancelable(false)
            .show()
    }

    fun configure(
        source: String,
        stopUi: () -> Unit,
        reportCallback: ((String?, Map<String, Any?>) -> Unit)? = null,
    ) {
        this.source = source
        this.stopUi = stopUi
        this.reportCallback = reportCallback
    }

    /**
     * Leaves source and lastUrl unchanged.
     */
    fun reset() {
        ruleSet.close()
        mainHandler.removeCallbacksAndMessages(null)
        dialog?.dismiss()
        dialog = null
        stopUi = {}
        reportCallback = null
    }

    fun hasRules(): Boolean = ruleSet.hasPendingDecision()

    /**
     * Walks the ContextWrapper chain to the first Activity and returns null if there is none.
     */
    private fun Context.findActivity(): Activity? = when (this) {
        is Activity -> this
        // A wrapper whose base is itself would recurse forever
        is ContextWrapper -> baseContext?.takeIf { it !== this }?.findActivity()
        else -> null
    }
}
