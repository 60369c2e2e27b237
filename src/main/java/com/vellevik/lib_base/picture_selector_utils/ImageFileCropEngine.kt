/*
 * Launches a uCrop session from a fragment on behalf of the picture selector. onStartCrop reads
 * the output directory and file name from the options bundle. An empty directory falls back to the
 * pictures directory, and an empty name falls back to a "crop_" timestamp name. The crop result
 * returns to the fragment under the given request code. Instances come only from createEngine,
 * which uses createDefaultOptions unless other options are passed.
 */
package com.vellevik.lib_base.picture_selector_utils

import android.net.Uri
import androidx.fragment.app.Fragment
import com.luck.picture.lib.R
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.engine.CropFileEngine
import com.yalantis.ucrop.UCrop
import java.io.File
import java.util.Date
import resource.ColorResolver

class ImageFileCropEngine private constructor(
    private val options: UCrop.Options
) : CropFileEngine {

    override fun onStartCrop(
        fragment: Fragment,
        sourceUri: Uri?,
        destinationUri: Uri?,
        dataSource: ArrayList<String>?,
        requestCode: Int
    ) {
        // With no source there is nothing to crop, and no crop screen is started.
        if (sourceUri == null) {
            return
        }
        // A missing or empty directory in the bundle falls back to FileUtils.getPicturesDirPath().
        val cropOutputDir = options.getOptionBundle().getString("com.yalantis.ucrop.CropOutputDir", "")
        val outputDir = if (cropOutputDir.isNullOrEmpty()) {
            FileUtils.getPicturesDirPath()
        } else {
            options.getOptionBundle().getString("com.yalantis.ucrop.CropOutputDir", "")
        }
        // A missing or empty file name falls back to createFileName, giving e.g. "crop_<current
        // millis>.jpg".
        val cropOutputFileName = options.getOptionBundle().getString("com.yalantis.ucrop.CropOutputFileName", "")
        val outputFileName = if (cropOutputFileName.isNullOrEmpty()) {
            createFileName()
        } else {
            options.getOptionBundle().getString("com.yalantis.ucrop.CropOutputFileName", "")
        }
        val cropOutputFile = File(outputDir, outputFileName)
        // dataSource goes along with the single source and destination, so uCrop sees the whole
        // selection.
        val uCrop = UCrop.of(sourceUri, Uri.fromFile(cropOutputFile), dataSource)
        uCrop.withOptions(options)
        // The activity hosts the crop screen, and the fragment with requestCode receives the
        // result.
        uCrop.start(fragment.requireActivity(), fragment, requestCode)
    }

    companion object {

        const val engineName = "EngineImageFileCrop"

        /**
         * The private constructor makes this the only way to obtain an engine.
         */
        fun createEngine(
            options: UCrop.Options = createDefaultOptions()
        ): ImageFileCropEngine {
            return ImageFileCropEngine(options)
        }

        private fun createFileName(): String {
            return "crop_${Date().time}.jpg"
        }

        /**
         * Each call returns a fresh Options object, so callers can change it without affecting
         * other engines. GIF and WebP are skipped and barred from cropping. Frame and grid are
         * hidden, bottom controls are off, and output quality is 50. Bars use the selector's grey
         * and white colours.
         */
        fun createDefaultOptions(): UCrop.Options {
            val options = UCrop.Options()
            options.setCropOutputPathDir(
                FileUtils.getPicturesDirPath()
            )
            options.setCropOutputFileName("")
            options.setSkipCropMimeType(PictureMimeType.ofGIF(), PictureMimeType.ofWEBP())
            options.isForbidCropGifWebp(true)
            options.isCropDragSmoothToCenter(true)
            options.isForbidSkipMultipleCrop(true)
            options.setCircleDimmedLayer(true)
            options.setHideBottomControls(true)
            options.setFreeStyleCropEnabled(true)
            options.setShowCropFrame(false)
            options.setShowCropGrid(false)
            options.setMaxScaleMultiplier(100f)
            options.isDarkStatusBarBlack(false)
            options.setCompressionQuality(50)
            options.setStatusBarColor(ColorResolver.getColor(R.color.ps_color_grey))
            options.setToolbarColor(ColorResolver.getColor(R.color.ps_color_grey))
            options.setToolbarWidgetColor(ColorResolver.getColor(R.color.ps_color_white))
            options.setAllowedGestures(3, 3, 3)
            options.setFreeStyleCropEnabled(true)
            return options
        }
    }
}
