package com.norvovia.ui.login

import android.content.Context
import android.content.Intent
import androidx.activity.OnBackPressedCallback
import ads.AdInitializer
import com.norvovia.databinding.ActivitySplashBinding
import com.vellevik.lib_base.base.BaseActivity
import com.vellevik.lib_base.base.BaseViewModel
import com.vellevik.lib_base.utils.LogUtils

/**
 * The splash ad shown over the current page when the app comes back from the background
 * (SplashAdHelper): the ad loads into the splash layout's ad frame, and the page closes when the
 * ad ends, fails or cannot be loaded. Back is swallowed while it shows.
 */
class SplashAdActivity : BaseActivity<BaseViewModel, ActivitySplashBinding>() {

    private var adInitializer: AdInitializer? = null

    override fun getViewModelClass(): Class<BaseViewModel> = BaseViewModel::class.java

    override fun createViewBinding(): ActivitySplashBinding = ActivitySplashBinding.inflate(layoutInflater)

    override fun initView() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
            }
        })
    }

    override fun initData() {
        try {
            val impl = Class.forName("com.norvovia.ads.AdInitializerImpl")
                .getDeclaredConstructor().newInstance() as? AdInitializer
            adInitializer = impl ?: return finish()
            impl.loadSplashAd(this, binding.adsFl, { finish() }, { finish() })
        } catch (e: Exception) {
            LogUtils.i("SplashAdActivity", "====广告加载异常====$e")
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        adInitializer?.destroy()
        adInitializer = null
    }

    companion object {
        fun newInstance(context: Context): Intent = Intent(context, SplashAdActivity::class.java)
    }
}
