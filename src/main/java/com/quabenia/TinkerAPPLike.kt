package com.quabenia

import android.app.Application
import com.tencent.tinker.entry.ApplicationLike

/**
 * The app as Tinker loads it; the loader creates it and it stays reachable for patch look-ups.
 */
class TinkerAPPLike(application: Application) : ApplicationLike(application) {
    init {
        applicationLike = this
    }

    companion object {
        private var applicationLike: TinkerAPPLike? = null

        fun getApplicationLike(): ApplicationLike? = applicationLike
    }
}
