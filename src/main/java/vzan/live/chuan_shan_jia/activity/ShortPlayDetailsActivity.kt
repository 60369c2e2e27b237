/*
 * Shows one short drama's detail page by hosting the fragment of an IDJXWidget inside the
 * binding's container. createIntent writes three extras, and lazy properties read them back in
 * initView. initView finishes the activity unless both the drama id and the episode index are
 * positive. When PangolinContentRuntime.provider is null, the widget is built at once; otherwise a
 * coroutine first waits for the SDK to be ready. The widget field is shared with showDramaGallery,
 * which can be called automatically after a 2000 ms delay, and with onDestroy, which releases it.
 */
package vzan.live.chuan_shan_jia.activity

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.bytedance.sdk.djx.IDJXWidget
import com.vellevik.lib_base.base.BaseActivity
import com.vellevik.lib_base.base.SystemBarUtils
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.ToastUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import vzan.live.chuan_shan_jia.databinding.ActivityShortPlayDetailsBinding
import vzan.live.chuan_shan_jia.utils.PangolinContentRuntime
import vzan.live.chuan_shan_jia.utils.PangolinLoginUtils
import vzan.live.chuan_shan_jia.utils.PangolinSdkUIUtils
import vzan.live.chuan_shan_jia.viewmodel.ShortPlayDetailsViewModel

@Suppress("unused")
class ShortPlayDetailsActivity : BaseActivity<ShortPlayDetailsViewModel, ActivityShortPlayDetailsBinding>() {
    /**
     * Stays null until initView builds a widget, and stays null if the factory returns none; every
     * use goes through a safe call.
     */
    private var widget: IDJXWidget? = null

    //短剧详情页参数 dramaId dramaIndex isPopupTVSeries
    //剧集ID
    private val dramaId: Long by lazy {
        // A missing extra gives 0, and initView then finishes the activity because it needs
        // dramaId > 0.
        intent.getLongExtra("dramaId", 0)
    }

    //剧集集数索引
    private val dramaIndex: Int by lazy {
        // The default of 1 matches createIntent's default; 0 or a negative value makes initView
        // finish.
        intent.getIntExtra("dramaIndex", 1)
    }

    //是否主动弹出选集列表
    private val popupTVSeries: Boolean by lazy {
        intent.getBooleanExtra("isPopupTVSeries", false)
    }

    override fun getViewModelClass(): Class<ShortPlayDetailsViewModel> {
        return ShortPlayDetailsViewModel::class.java
    }

    override fun createViewBinding(): ActivityShortPlayDetailsBinding {
        return ActivityShortPlayDetailsBinding.inflate(layoutInflater)
    }

    override fun initData() {
        PangolinLoginUtils.login()
    }

    override fun initView() {
        SystemBarUtils.setupSystemBars(this, false, false)

        // For example, createIntent(ctx, 0) gives dramaId 0, so this branch is skipped and the
        // activity finishes without a widget.
        if (dramaId > 0 && dramaIndex > 0) {
            if (PangolinContentRuntime.provider == null) {
                widget = PangolinSdkUIUtils.createDramaDetailWidget(dramaId, dramaIndex)
                // An empty Fragment is committed when the widget or its fragment is null, so the
                // container still gets a fragment.
                val fragment = widget?.fragment ?: Fragment()
                LogUtils.log(TAG, "Fragment = ${fragment::class.java.simpleName}")
                supportFragmentManager.beginTransaction().replace(getBinding().container.id, fragment).commitAllowingStateLoss()

                //需要主动弹出选集列表
                if (popupTVSeries) {
                    lifecycleScope.launch {
                        // lifecycleScope cancels this delayed call if the activity is destroyed
                        // within the 2000 ms.
                        delay(2000)
                        showDramaGallery()
                    }
                }
            } else {
                lifecycleScope.launch {
                    val ready = PangolinContentRuntime.awaitSdkReady()
                    // The activity may have finished while this coroutine was suspended, so that
                    // is checked before any fragment is committed.
                    if (!ready || isFinishing || isDestroyed) {
                        if (!isFinishing && !isDestroyed) {
                            ToastUtil.show("\u77ed\u5267\u521d\u59cb\u5316\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5")
                            finish()
                        }
                        return@launch
                    }
                    // Unlike the branch above, the activity itself is passed to the factory.
                    widget = PangolinSdkUIUtils.createDramaDetailWidget(dramaId, dramaIndex, this@ShortPlayDetailsActivity)
                    val fragment = widget?.fragment
                    // This path has no empty-fragment fallback: a null fragment ends the activity.
                    if (fragment == null) {
                        ToastUtil.show("\u77ed\u5267\u9875\u9762\u6682\u4e0d\u53ef\u7528")
                        finish()
                        return@launch
                    }
                    LogUtils.log(TAG, "Fragment = ${fragment::class.java.simpleName}")
                    supportFragmentManager.beginTransaction()
                        .replace(getBinding().container.id, fragment)
                        .commitAllowingStateLoss()

                    if (popupTVSeries) {
                        delay(2000)
                        showDramaGallery()
                    }
                }
            }
        } else {
            finish()
        }
    }

    override fun onDestroy() {
        // The widget is destroyed whichever factory built it.
        widget?.destroy()
        // Clearing the field makes any later showDramaGallery call do nothing.
        widget = null
        super.onDestroy()
    }

    /**
     * 选集
     */
    fun showDramaGallery() {
        // The gallery is requested only when the container already holds a fragment; otherwise the
        // call does nothing.
        supportFragmentManager.findFragmentById(getBinding().container.id)?.let { _ ->
            widget?.openDramaGallery()
        }
    }

    companion object Launcher {
        const val TAG = "ShortPlayDetails ==>"
        /**
         * The extra keys here must match the ones the lazy properties read, or the activity falls
         * back to their defaults.
         */
        fun createIntent(context: Context, dramaId: Long, dramaIndex: Int = 1, isPopupTVSeries: Boolean = false) = Intent(context, ShortPlayDetailsActivity::class.java).apply {
            putExtra("dramaId", dramaId)
            putExtra("dramaIndex", dramaIndex)
            putExtra("isPopupTVSeries", isPopupTVSeries)
        }
    }
}
