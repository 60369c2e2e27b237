/*
 * Bottom sheet that offers to unlock episodes by watching a rewarded video, and shows the points
 * still obtainable when the config enables them. showConfirmation and showDialog set the
 * callbacks, reset isFromOkClick and then show the sheet. A single dismiss listener handles every
 * way of closing. OK sets the flag before dismissing, so only its own callback runs. Any other
 * dismissal invokes mOnCancel and, when finishOnCancel is true, finishes the current activity.
 */
package vzan.live.chuan_shan_jia.dialog

import android.content.Context
import android.view.LayoutInflater
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.vellevik.lib_base.utils.ActivityStackManager
import com.vellevik.lib_base.utils.ClickThrottle
import vzan.live.chuan_shan_jia.R
import vzan.live.chuan_shan_jia.bean.PangolinPointsConfigBean
import vzan.live.chuan_shan_jia.databinding.DialogAdvertisementInquiryViewBinding
import vzan.live.chuan_shan_jia.utils.PangolinLoginUtils
import views.ViewUtils

class AdvertisementInquiryDialog constructor(
    context: Context,
    val data: PangolinPointsConfigBean,
    episodes: Int = PangolinLoginUtils.getSignBean()?.adversEpisodes ?: 2,//广告解锁的集数
    private val finishOnCancel: Boolean = true
) : BottomSheetDialog(context, R.style.PangolinTransparentBottomSheetStyle) {
    private val mViewBinding by lazy { DialogAdvertisementInquiryViewBinding.inflate(LayoutInflater.from(context)) }
    /**
     * Only showConfirmation assigns this, so showDialog keeps whatever an earlier call stored.
     */
    private var mOnCancel: (() -> Unit)? = null
    private var mOnOkClick: () -> Unit = {}
    /**
     * Tells the dismiss listener whether the dismissal came from the OK button.
     */
    private var isFromOkClick = false

    init {
        setContentView(mViewBinding.root)
        setOnDismissListener {
            //点击了按钮需要释放这个回掉方法(取消那个回调也会执行消失事件)
            if (!isFromOkClick) {
                mOnCancel?.invoke()
                if (finishOnCancel) ActivityStackManager.currentActivity()?.finish()
            }
        }
        mViewBinding.btnClose.setOnClickListener {
            if (ClickThrottle.isThrottled(200)) return@setOnClickListener
            dismiss()
        }
        mViewBinding.btnOk.setOnClickListener {
            if (ClickThrottle.isThrottled(200)) return@setOnClickListener
            // Set before dismiss(), because the listener reads it during the dismissal.
            isFromOkClick = true
            mOnOkClick()
            dismiss()
        }
        updatePoints(data)
        mViewBinding.tvEpisodes.text = String.format("看激励视频解锁 %s 集剧情", episodes)
    }

    fun showConfirmation(onResult: (result: Boolean) -> Unit) {
        mOnOkClick = { onResult(true) }
        mOnCancel = { onResult(false) }
        // Reset so an OK from a previous showing does not suppress the cancel path.
        isFromOkClick = false
        show()
    }

    fun showDialog(onOkClick: () -> Unit) {
        mOnOkClick = onOkClick
        isFromOkClick = false
        show()
    }

    fun updatePoints(points: PangolinPointsConfigBean) {
        mViewBinding.tvPoints.text = String.format("还可获得 %s %s", points.integralCount, points.title)
        // Hidden unless isOpenIntegral is exactly true; null hides it too.
        ViewUtils.setVisible(mViewBinding.tvPoints, points.isOpenIntegral == true)
    }
}
