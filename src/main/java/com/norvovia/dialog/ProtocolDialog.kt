/*
 * Shows a consent dialog that cannot be cancelled. Its text holds two tappable links to agreement
 * pages, a checkbox gates the agree button, and the disagree button exits after quick repeated
 * presses. initView sets everything up once: it fills the titles, builds the link text and
 * attaches the listeners. Agreeing saves consent, runs app initialization, calls the optional
 * listener and closes the dialog. The disagree presses share clickCount and lastClickTime.
 */
package com.norvovia.dialog

import android.app.Activity
import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vellevik.lib_base.utils.ToastUtil
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.R
import com.norvovia.base.BaseDialog
import com.norvovia.databinding.DialogProtocolBinding
import com.norvovia.utils.AppInitUtils
import com.norvovia.utils.IntentUtils
import com.vellevik.lib_base.base.HomeService

class ProtocolDialog(private val mContext: Context, private var listener: PrivacyAgreedListener? = null) :
    BaseDialog<DialogProtocolBinding>(mContext, R.style.BaseDialogStyle, -2, -2) {

    /**
     * Counts disagree presses in the current run. It resets to 1 when a press comes 3 seconds or
     * more after the previous one.
     */
    var clickCount: Int = 0
    /**
     * Time of the previous counted press. Starting at 0 puts the first press outside the 3-second
     * window.
     */
    var lastClickTime: Long = 0

    override fun createViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?,
    ): DialogProtocolBinding {
        return DialogProtocolBinding.inflate(inflater, container, false)
    }

    override fun initView() {
        // Back and outside touches cannot close the dialog, so it can only be left by agreeing or
        // by the disagree exit.
        setCancelableBase(false)
        setCanceledOnTouchOutsideBase(false)

        mViewBinding.tvWelcomeTitle.text = HomeService.formatString(
            R.string.protocol_welcome_message,
            HomeService.getString(R.string.app_name)
        )

        mViewBinding.tvWelcomeContent.text = HomeService.formatString(
            R.string.protocol_welcome_content,
            HomeService.getString(R.string.app_name)
        )

        val color = mContext.getColor(R.color.color_main)
        val ssb = SpannableStringBuilder("\u66f4\u591a\u5185\u5bb9, \u6b22\u8fce\u60a8\u70b9\u51fb\u67fb\u770b\u300a\u7528\u6237\u534f\u8bae\u300b \u4e0e\u300a\u9690\u79c1\u653f\u7b56\u300b")

        // The offset is searched in a second copy of the builder's text, so both literals must
        // stay identical or the span lands on the wrong characters.
        val startIndex = "\u66f4\u591a\u5185\u5bb9, \u6b22\u8fce\u60a8\u70b9\u51fb\u67fb\u770b\u300a\u7528\u6237\u534f\u8bae\u300b \u4e0e\u300a\u9690\u79c1\u653f\u7b56\u300b"
            .indexOf("\u300a\u7528\u6237\u534f\u8bae\u300b", 0, false)
        // The end adds 6, the length of the six-character search string, so the link covers just
        // that bracketed part.
        ssb.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                IntentUtils.startPrivacyPolicyActivity(
                    mContext,
                    "https://app.example/live/page/protocol?id=com.example.player&type=userAgreement"
                )
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = color
                ds.isUnderlineText = false
            }

        }, startIndex, startIndex + 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        val endIndex = "\u66f4\u591a\u5185\u5bb9, \u6b22\u8fce\u60a8\u70b9\u51fb\u67fb\u770b\u300a\u7528\u6237\u534f\u8bae\u300b \u4e0e\u300a\u9690\u79c1\u653f\u7b56\u300b"
            .indexOf("\u300a\u9690\u79c1\u653f\u7b56\u300b", 0, false)
        ssb.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                IntentUtils.startPrivacyPolicyActivity(
                    mContext,
                    "https://app.example/live/page/protocol?id=com.example.player&type=privacyAgreement"
                )
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = color
                ds.isUnderlineText = false
            }

        }, endIndex, endIndex + 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)


        mViewBinding.tvProtocol.text = ssb
        mViewBinding.tvProtocol.movementMethod = LinkMovementMethod.getInstance()

        mViewBinding.tvDisagree.setOnClickListener {
            val currentTimeMillis = System.currentTimeMillis()
            // Presses at 0 s, 1 s and 2 s give counts 1, 2 and 3, and the third exits. Each gap is
            // measured from the previous press, not the first.
            if (currentTimeMillis - lastClickTime < 3000) {
                clickCount++
                if (clickCount >= 3) {
                    val mContext = mContext
                    // Only an Activity can be finished. Otherwise the press just returns, and the
                    // count stays at 3 or more, so later quick presses also return.
                    if (mContext is Activity) {
                        mContext.finish()
                    }
                    return@setOnClickListener
                }
            } else {
                // 重置点击次数
                clickCount = 1
            }
            lastClickTime = currentTimeMillis
            // The first press of a run shows the consent notice and later ones show the exit
            // warning.
            if (clickCount == 1) {
                ToastUtil.show("\u9700\u8981\u83b7\u53d6\u60a8\u7684\u540c\u610f\uff0c\u624d\u53ef\u7ee7\u7eed\u4f7f\u7528\u3002")
            } else {
                ToastUtil.show("\u518d\u6309\u4e00\u6b21\u9000\u51faApp")
            }
        }

        mViewBinding.tvAgree.setOnClickListener {
            if (!mViewBinding.cbAgree.isChecked) {
                // 用户没有同意协议的提示
                ToastUtil.show("\u8bf7\u5148\u9605\u8bfb\u5e76\u52fe\u9009\u540c\u610f\u300a\u7528\u6237\u534f\u8bae\u300b\u548c\u300a\u9690\u79c1\u534f\u8bae\u300b")
                return@setOnClickListener
            }
            // 记录用户已同意协议
            VzanSPUtils.setProtocolShown()

            AppInitUtils.onPrivacyAgreed()

            listener?.onAgreed()

            dismiss()
        }


        // The agree button's enabled and selected states follow the checkbox together.
        mViewBinding.cbAgree.setOnCheckedChangeListener { buttonView, isChecked ->
            // 同意与否反应到按钮状态
            if (isChecked) {
                mViewBinding.tvAgree.isEnabled = true
                mViewBinding.tvAgree.isSelected = true
                mViewBinding.tvAgree.refreshState()
            } else {
                mViewBinding.tvAgree.isEnabled = false
                mViewBinding.tvAgree.isSelected = false
                mViewBinding.tvAgree.refreshState()
            }
        }
    }

    override fun initData() {

    }


    /**
     * Passed in by the creator and called after consent is saved, before the dialog is dismissed.
     */
    interface PrivacyAgreedListener {
        fun onAgreed()
    }

}
