package com.vellevik.lib_base.picture_selector_utils

import android.net.Uri
import androidx.fragment.app.Fragment
import com.luck.picture.lib.R
import com.yalantis.ucrop.a_2
import java.io.File
import java.util.Date
import resource.ColorResolver
import w8.d

/**
 * Built only through createEngine.
 */
class ImageFileCropEngine private constructor(
    private val options: a_2.a_3
) : d {

    override fun a(
        fragment: Fragment,
        sourceUri: Uri?,
        destinationUri: Uri?,
        dataSource: ArrayList<String>?,
        requestCode: Int
    ) {
        // A null source returns without cropping or any result.
        if (sourceUri == null) {
            return
        }
        // Missing or empty output settings fall back to the pictures directory and to a name of
        // the form "crop_<millis>.jpg".
        val cropOutputDir = options.a().getString("com.yalantis.ucrop.CropOutputDir", "")
        val outputDir = if (cropOutputDir.isNullOrEmpty()) {
            FileUtils.getPicturesDirPath()
        } else {
            options.a().getString("com.yalantis.ucrop.CropOutputDir", "")
        }
        val cropOutputFileName = options.a().getString("com.yalantis.ucrop.CropOutputFileName", "")
        val outputFileName = if (cropOutputFileName.isNullOrEmpty()) {
            createFileName()
        } else {
            options.a().getString("com.yalantis.ucrop.CropOutputFileName", "")
        }
        val cropOutputFile = File(outputDir, outputFileName)
        val uCrop = a_2.k(sourceUri, Uri.fromFile(cropOutputFile))
        uCrop.v(options)
        uCrop.q(fragment.requireActivity(), fragment, requestCode)
    }

    companion object {

        const val engineName = "EngineImageFileCrop"

        fun createEngine(
            options: a_2.a_3 = createDefaultOptions()
        ): ImageFileCropEngine {
            return ImageFileCropEngine(options)
        }

        private fun createFileName(): String {
            return "crop_${Date().time}.jpg"
        }

        fun createDefaultOptions(): a_2.a_3 {
            val options = a_2.a_3()
            options.x(
                FileUtils.getPicturesDirPath()
            )
            options.w(createFileName())
            options.J(u8.g.x(), u8.g.D())
            options.e(true)
            options.b(true)
            options.f(true)
            options.k(true)
            options.A(true)
            options.z(true)
            options.H(false)
            options.I(false)
            options.E(100f)
            options.c(false)
            options.o(50)
            options.K(ColorResolver.getColor(R.color.ps_color_grey))
            options.M(ColorResolver.getColor(R.color.ps_color_grey))
            options.Q(ColorResolver.getColor(R.color.ps_color_white))
            options.i(3, 3, 3)
            options.z(true)
            return options
        }
    }
}
