/*
 * Opens a topic or live H5 link in its own activity. The URL from the intent is stored on the
 * ViewModel as the topic link. A page built by the overridable createPage is added only when none
 * is restored. A protect flag fetched for that topic then turns FLAG_SECURE on or off for the
 * window.
 */
package com.norvovia.ui.web

import android.content.Context
import android.content.Intent
import android.view.WindowManager
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.norvovia.R
import com.norvovia.databinding.ActivityH5TopicLiveTbsBinding
import com.norvovia.viewmodel.H5TopicLiveViewModel
import com.vellevik.lib_base.base.BaseActivity
import kotlinx.coroutines.launch

/**
 * 话题直播等 H5 页面的独立页（系统 WebView）：打开传入的链接；话题开启了录屏保护时禁止截屏录屏。
 */
open class H5TopicLiveActivity : BaseActivity<H5TopicLiveViewModel, ActivityH5TopicLiveTbsBinding>() {

    override fun getViewModelClass(): Class<H5TopicLiveViewModel> = H5TopicLiveViewModel::class.java

    override fun createViewBinding(): ActivityH5TopicLiveTbsBinding = ActivityH5TopicLiveTbsBinding.inflate(layoutInflater)

    /** 承载链接的页面 */
    protected open fun createPage(url: String): Fragment = OpenLinkFragment.newInstance(url)

    override fun initView() {
        // A missing extra becomes an empty string rather than null.
        val url = intent.getStringExtra(EXTRA_URL).orEmpty()
        // Must be set before getLiveRecordProtectSetting() below, which runs later in initData.
        viewModel.topicLink = url
        if (supportFragmentManager.findFragmentById(R.id.frame_container) == null) {
            supportFragmentManager.beginTransaction().add(R.id.frame_container, createPage(url)).commit()
        }
    }

    override fun initData() {
        // lifecycleScope dispatches on Main.immediate, so this collector is already subscribed
        // when the request below is made. Each emission sets or clears the flag, so the latest
        // value wins.
        lifecycleScope.launch {
            viewModel.protectFlow.collect { protect ->
                if (protect) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                }
            }
        }
        // Runs after the collector above has started, so its result is delivered to it.
        viewModel.getLiveRecordProtectSetting()
    }

    companion object {
        const val EXTRA_URL = "url"

        fun start(context: Context, url: String) {
            // Always targets this base class; the X5 subclass has its own start().
            context.startActivity(Intent(context, H5TopicLiveActivity::class.java).putExtra(EXTRA_URL, url))
        }
    }
}
