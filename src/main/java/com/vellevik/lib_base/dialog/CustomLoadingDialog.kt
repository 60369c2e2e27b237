/*
 * Shows a loading dialog built from dialog_custom_loading, with a transparent window background,
 * that does not close when the user touches outside it. Both message setters return the dialog
 * itself, so calls can be chained.
 */
package com.vellevik.lib_base.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import com.vellevik.lib_base.R
import com.vellevik.lib_base.base.HomeService

class CustomLoadingDialog(context: Context) :Dialog(context) {
    private var mTvText: TextView? = null


    init {
        try {
            // This lookup runs before setContentView and sits inside try, so a failure to find or
            // recolour the divider is only printed and never escapes the constructor.
            val dividerId = context.resources.getIdentifier("android:id/titleDivider", null, null)
            val divider = findViewById<View?>(dividerId)
            divider?.setBackgroundColor(Color.TRANSPARENT)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        setContentView(R.layout.dialog_custom_loading)
        // If the layout has no tv_text, mTvText stays null: both setMessage overloads then do
        // nothing and getMessage returns null.
        mTvText = findViewById<TextView?>(R.id.tv_text)
        setCanceledOnTouchOutside(false)
    }
    /** 设置文本内容  */
    fun setMessage(message: String?): CustomLoadingDialog {
        if (mTvText != null) {
            mTvText!!.text = message
        }
        return this
    }

    /** 设置文本内容  */
    fun setMessage(@StringRes messageRes: Int): CustomLoadingDialog {
        if (mTvText != null) {
            mTvText!!.text = HomeService.getString(messageRes)
        }
        return this
    }

    fun getMessage(): String? {
        return mTvText?.text?.toString()
    }


}
