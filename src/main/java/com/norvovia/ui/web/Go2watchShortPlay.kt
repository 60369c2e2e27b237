/*
 * Returns from web pages to short-play content by switching the home screen's tab or closing
 * either topic-live web page activity.
 */
package com.norvovia.ui.web

import androidx.fragment.app.FragmentActivity
import com.norvovia.ui.HomeActivity

fun go2watchShortPlay(activity: FragmentActivity) {
    if (activity is HomeActivity) {
        activity.switchToShortPlay()
    }
    // Each check is independent rather than else-if, so every matching type gets its action.
    if (activity is com.norvovia.ui.web.tbs.H5TopicLiveTbsActivity) {
        activity.finish()
    }
    if (activity is com.norvovia.ui.web.H5TopicLiveActivity) {
        activity.finish()
    }
}
