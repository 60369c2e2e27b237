/*
 * Shows a QR code of the saved login cookie, serialized to JSON behind QR_PREFIX. initView sets
 * the tip text, initData builds the bitmap in a coroutine and then swaps the progress view for the
 * QR layout, and onDestroy recycles the stored bitmap.
 */
package com.norvovia.dialog

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import com.vellevik.lib_base.utils.GsonUtils
import com.vellevik.lib_base.utils.QrCodeUtils
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.base.BaseFragmentDialog
import com.norvovia.databinding.DialogDebugMyQrcodeBinding
import ext.gone
import ext.visible
import kotlinx.coroutines.launch

/**
 * 显示当前登录信息的二维码，在登录页扫一扫可以同步登录
 */
class DebugQrCodeDialog : BaseFragmentDialog<DialogDebugMyQrcodeBinding>() {
    /**
     * Kept so onDestroy can recycle it; stays null if the coroutine never finished.
     */
    private var qrBitmap: Bitmap? = null

    override fun initView() {
        binding.tvTip.setText("xiaodandianProd\n在登录页扫一扫可以同步登录")
    }

    override fun createBinding(inflater: LayoutInflater, container: ViewGroup?): DialogDebugMyQrcodeBinding {
        return DialogDebugMyQrcodeBinding.inflate(inflater, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        qrBitmap?.recycle()
    }

    override fun initData() {
        // Tied to the view lifecycle, so the work is cancelled when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            // 二维码内容为前缀加上序列化后的登录信息
            val bitmap = QrCodeUtils.createQrCodeBitmap(
                "$QR_PREFIX${GsonUtils.toJson2(VzanSPUtils.getCookieBean())}"
            )
            qrBitmap = bitmap
            binding.layoutQrCode.visible()
            binding.progress.gone()
            binding.ivQrCode.setImageBitmap(bitmap)
        }
    }

    companion object {
        const val QR_PREFIX = "MyLoginQRcode"

        // 非正式环境渠道时为 true
        val IS_NOT_PROD = "xiaodandianProd".contains("Prod").not()
    }
}
