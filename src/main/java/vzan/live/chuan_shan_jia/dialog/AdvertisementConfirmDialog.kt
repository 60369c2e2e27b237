/*
 * Shows a full-screen, opaque black dialog telling the user how many points they got, built from a
 * PangolinPointsConfigBean. The content, text and window layout are all set in init, so the dialog
 * is ready as soon as it is constructed. It cannot be cancelled by back or outside taps, so the
 * continue button is the only way out. That button may also finish the activity on top of the
 * stack, depending on finishOnContinue.
 */
package vzan.live.chuan_shan_jia.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import com.vellevik.lib_base.utils.ActivityStackManager
import com.vellevik.lib_base.utils.ClickThrottle
import vzan.live.chuan_shan_jia.R
import vzan.live.chuan_shan_jia.activity.ShortPlayDetailsActivity
import vzan.live.chuan_shan_jia.bean.PangolinPointsConfigBean
import vzan.live.chuan_shan_jia.databinding.DialogAdvertisementConfirmBinding

class AdvertisementConfirmDialog @JvmOverloads constructor(
    context: Context,
    val data: PangolinPointsConfigBean,
    private val finishOnContinue: Boolean = true
) : Dialog(context, R.style.PangolinTransparent) {
    private val mViewBinding by lazy { DialogAdvertisementConfirmBinding.inflate(LayoutInflater.from(context)) }

    init {
        setContentView(mViewBinding.root)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        // A null integralCount shows as 0 and a null title as empty, e.g. 10 and "积分" give "获得 10
        // 积分".
        mViewBinding.tvPoints.text = String.format("获得 %s %s", data.integralCount ?: 0, data.title?:"")
        mViewBinding.btnContinue.setOnClickListener {
            // A throttled tap returns before any finish or dismiss runs.
            if (ClickThrottle.isThrottled(200)) return@setOnClickListener
            if (finishOnContinue) {
                val activity = ActivityStackManager.currentActivity()
                // ShortPlayDetailsActivity is kept open; a null current activity is skipped by the
                // safe call.
                if (activity !is ShortPlayDetailsActivity) {
                    activity?.finish()
                }
            }
            dismiss()
        }
        window?.let { dialogWindow ->
            dialogWindow.setLayout(-1, -1)
            dialogWindow.setBackgroundDrawable(ColorDrawable(Color.parseColor("#000000")))
        }
    }
}
