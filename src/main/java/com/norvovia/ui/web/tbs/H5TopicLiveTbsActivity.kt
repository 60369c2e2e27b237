/*
 * This is the X5-kernel variant of the topic-live page; only the fragment that holds the link
 * changes.
 */
package com.norvovia.ui.web.tbs

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import com.norvovia.ui.web.H5TopicLiveActivity

/**
 * [H5TopicLiveActivity] 的 X5 内核版本：链接在 [TbsOpenLinkFragment] 中打开。
 */
class H5TopicLiveTbsActivity : H5TopicLiveActivity() {

    /**
     * The parent's initView calls this, so the URL, protect-setting and FLAG_SECURE flow are
     * inherited unchanged.
     */
    override fun createPage(url: String): Fragment = TbsOpenLinkFragment.newInstance(url)

    companion object {
        fun start(context: Context, url: String) {
            // Shares the parent's EXTRA_URL key, so initView reads the same extra.
            context.startActivity(Intent(context, H5TopicLiveTbsActivity::class.java).putExtra(EXTRA_URL, url))
        }
    }
}
