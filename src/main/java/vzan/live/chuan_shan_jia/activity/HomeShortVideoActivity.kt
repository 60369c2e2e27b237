package vzan.live.chuan_shan_jia.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import vzan.live.chuan_shan_jia.fragments.HomeShortVideoFragment

/**
 * The short-video home tab as a screen of its own; inside it the tab shows its back button.
 */
class HomeShortVideoActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this).apply { id = android.R.id.content + 1 }
        setContentView(container)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(container.id, HomeShortVideoFragment.newInstance())
                .commit()
        }
    }

    companion object {
        fun newIntent(context: Context) = Intent(context, HomeShortVideoActivity::class.java)
    }
}
