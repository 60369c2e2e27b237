/*
 * Reuses NormalActivity's fragment hosting under a separate activity class. createIntent builds
 * the same fragmentClass and fragmentArgs extras through NormalActivity.createIntent, then
 * retargets the component to this class; start launches that intent.
 */
package com.vellevik.lib_base.base

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment

/**
 * 以 NormalOrientationActivity 打开 fragment 页面
 */
open class NormalOrientationActivity : NormalActivity() {

    companion object {
        fun createIntent(
            context: Context,
            clazz: Class<out Fragment>,
            bundle: Bundle? = null
        ): Intent {
            // setClass replaces only the target component and keeps the extras intact.
            return NormalActivity.createIntent(context, clazz, bundle)
                .setClass(context, NormalOrientationActivity::class.java)
        }

        fun start(
            context: Context,
            clazz: Class<out Fragment>,
            bundle: Bundle? = null
        ) {
            context.startActivity(createIntent(context, clazz, bundle))
        }
    }
}
