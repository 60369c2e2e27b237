/*
 * Hosts an arbitrary Fragment, named in the launching Intent, inside a single container.
 * createIntent and start store the fragment's class name and optional argument Bundle as the
 * fragmentClass and fragmentArgs extras. On launch, the lazy fragment property first reuses any
 * fragment already in the container, such as one restored after recreation, and otherwise
 * instantiates the named class through the FragmentFactory. initView closes the activity when no
 * fragment can be produced and adds the fragment only if it is not already attached, so recreation
 * does not stack duplicates.
 */
package com.vellevik.lib_base.base

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.vellevik.lib_base.R
import com.vellevik.lib_base.databinding.ActivityNormalBinding

/**
 * fragment Activity 页面显示
 */
open class NormalActivity : BaseActivity<BaseViewModel, ActivityNormalBinding>() {

    companion object {
        private fun createFragmentFromIntent(activity: NormalActivity): Fragment? {
            // 根据 Intent 中的类名和参数创建页面
            val fragmentClassName: String? = activity.intent.getStringExtra("fragmentClass")
            if (fragmentClassName.isNullOrBlank()) {
                return null
            }
            // Instantiation failures, such as an unknown class or a missing no-arg constructor,
            // yield null instead of crashing; initView then turns that null into finish().
            return kotlin.runCatching {
                val fragment = activity.supportFragmentManager.fragmentFactory.instantiate(
                    activity.classLoader,
                    fragmentClassName
                )
                fragment.arguments = activity.intent.getBundleExtra("fragmentArgs")
                fragment
            }.getOrNull()
        }

        fun createIntent(
            context: Context,
            clazz: Class<out Fragment>,
            bundle: Bundle? = null
        ): Intent {
            return Intent(context, NormalActivity::class.java).also { intent ->
                intent.putExtra("fragmentClass", clazz.name)
                intent.putExtra("fragmentArgs", bundle)
            }
        }

        fun start(
            context: Context,
            clazz: Class<out Fragment>,
            bundle: Bundle? = null
        ) {
            // Repeats createIntent's extras inline, so these keys must stay in sync with
            // createFragmentFromIntent.
            context.startActivity(Intent(context, NormalActivity::class.java).also { intent ->
                intent.putExtra("fragmentClass", clazz.name)
                intent.putExtra("fragmentArgs", bundle)
            })
        }
    }

    /**
     * 加载的页面
     */
    val fragment: Fragment? by lazy {
        supportFragmentManager.findFragmentById(R.id.frame_container)
            ?: createFragmentFromIntent(this)
    }

    override fun getViewModelClass(): Class<BaseViewModel> {
        return BaseViewModel::class.java
    }

    override fun createViewBinding(): ActivityNormalBinding {
        return ActivityNormalBinding.inflate(layoutInflater)
    }

    override fun initData() {
        // 无需处理
    }

    override fun initView() {
        if (fragment == null) {
            finish()
            return
        }

        // 将子页面加载到此处
        if (!fragment!!.isAdded) {
            supportFragmentManager.beginTransaction()
                .add(R.id.frame_container, fragment!!)
                .commit()
        }
    }
}
