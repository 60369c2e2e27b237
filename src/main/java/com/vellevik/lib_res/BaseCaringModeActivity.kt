/*
 * A base activity that replaces its base context with a CaringModeContextWrapper built from the
 * current config value and serves resources from that wrapper. wrapContext runs inside
 * attachBaseContext, before onCreate. getResources falls back to super before attachment and after
 * onDestroy clears the wrapper. The cast throws if the config value is another type.
 */
package com.vellevik.lib_res

import android.content.Context
import android.content.res.Resources
import androidx.appcompat.app.AppCompatActivity
import config.CaringModeConfig
import config.CaringModeContextWrapper
import com.vellevik.lib_base.base.HomeService

abstract class BaseCaringModeActivity : AppCompatActivity() {
    private var wrappedContext: Context? = null

    override fun attachBaseContext(newBase: Context) {
        wrappedContext = wrapContext(newBase)
        super.attachBaseContext(wrappedContext)
    }

    override fun getResources(): Resources {
        return wrappedContext?.resources ?: super.getResources()
    }

    override fun onDestroy() {
        wrappedContext = null
        super.onDestroy()
    }

    open fun wrapContext(newBase: Context): Context {
        val config = HomeService.configFlow().value as CaringModeConfig
        return CaringModeContextWrapper(newBase, config)
    }
}
