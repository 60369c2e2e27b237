package com.norvovia.utils

import android.view.View
import java.lang.ref.WeakReference

/**
 * The JiGuang one-click login screen's loading view: the screen registers it while it is shown,
 * and the login request hides it when it ends.
 */
object JiGuangLoginUtils {

    private var loadingView: WeakReference<View>? = null

    fun setLoadingView(view: View?) {
        loadingView = view?.let { WeakReference(it) }
    }

    fun hideLoadingView() {
        loadingView?.get()?.visibility = View.GONE
    }
}
