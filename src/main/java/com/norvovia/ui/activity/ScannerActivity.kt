/*
 * Two paths lead to returnResult, which sets RESULT_OK with the "scan_result" extra and finishes.
 * One is the completion listener of the camera scanner view. The other is a gallery pick that
 * decodePicture runs through ZXing. The scanner view is resumed and paused together with the
 * activity. A picture with no readable code leaves the activity open and shows a toast.
 */
package com.norvovia.ui.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContracts
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.mylhyl.zxing.scanner.OnScannerCompletionListener
import com.norvovia.databinding.ActivityScannerBinding
import com.vellevik.lib_base.base.BaseActivity
import com.vellevik.lib_base.base.BaseViewModel
import com.vellevik.lib_base.utils.ToastUtil

/**
 * Scans a QR code with the camera, or decodes one in a picture of the gallery, and returns its
 * text to the caller in the "scan_result" extra.
 */
open class ScannerActivity : BaseActivity<BaseViewModel, ActivityScannerBinding>() {

    /**
     * The launcher is registered as a field, so it exists before the activity starts, as the
     * result API requires. A cancelled pick gives a null uri and does nothing.
     */
    private val pickPicture = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let(::decodePicture)
    }

    override fun getViewModelClass(): Class<BaseViewModel> = BaseViewModel::class.java

    override fun createViewBinding(): ActivityScannerBinding = ActivityScannerBinding.inflate(layoutInflater)

    override fun initView() {
        binding.returnImage.setOnClickListener { finish() }
        binding.photoLayout.setOnClickListener { pickPicture.launch("image/*") }
        binding.scannerView.setOnScannerCompletionListener(OnScannerCompletionListener { rawResult, _, _ ->
            returnResult(rawResult.text)
        })
    }

    override fun initData() {
    }

    /**
     * The camera preview runs only while the activity is in the foreground.
     */
    override fun onResume() {
        super.onResume()
        binding.scannerView.onResume()
    }

    override fun onPause() {
        binding.scannerView.onPause()
        super.onPause()
    }

    /**
     * Any exception while reading the picture or finding a code is caught by runCatching and turns
     * into null. A failed decode and an empty result therefore both end in the same toast.
     */
    private fun decodePicture(uri: Uri) {
        val text = runCatching {
            // ImageDecoder may return a hardware bitmap, which getPixels cannot read. Copying it
            // to ARGB_8888 gives a software bitmap whose pixels can be read.
            val bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(contentResolver, uri))
                .copy(Bitmap.Config.ARGB_8888, false)
            // There is one int per pixel: a 1080×1920 picture fills 2,073,600 entries. The stride
            // equals the width because the rows are packed with no gaps.
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
            MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source))).text
        }.getOrNull()
        if (text.isNullOrEmpty()) {
            ToastUtil.show("未识别到二维码")
        } else {
            returnResult(text)
        }
    }

    private fun returnResult(text: String) {
        setResult(RESULT_OK, Intent().putExtra("scan_result", text))
        finish()
    }
}
