/*
 * Scales sizes from a 375-unit-wide design to dp or sp, proportionally to the device's width in
 * dp. It also maps title-box style values to Compose colours and dimensions. The Int overloads and
 * the sp and height helpers all go through the Float pxToDp.
 */
package com.norvovia.utils

import android.content.Context
import android.util.DisplayMetrics
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.TextUnit

object VueUtils {
    
    /**
     * Example: widthPixels 1080 at density 3 is 360dp wide, so 20 design px gives 20 * 360 / 375 =
     * 19.2dp.
     */
    fun pxToDp(context: Context, px: Float): Float {
        val dm: DisplayMetrics = context.resources.displayMetrics
        return px * (dm.widthPixels / dm.density) / 375
    }
    
    fun pxToSp(context: Context, px: Float): TextUnit {
        return pxToDp(context, px).sp
    }
    
    fun pxToSp(context: Context, px: Int): TextUnit {
        return pxToSp(context, px.toFloat())
    }
    
    fun pxToDp(context: Context, px: Int): Int {
        return pxToDp(context, px.toFloat()).toInt()
    }
    
    fun formatComTitleBoxBg(wrapBackground: String?, wrapBgColor: String?): Color {
        return if (wrapBackground == "none") {
            Color.Transparent
        } else {
            ColorUtils.parseColor(wrapBgColor, Color.Transparent)
        }
    }
    
    fun formatComTitleBoxHeight(context: Context, boxHeight: Int?, paddingVertical: Int?): Dp {
        // Defaults give 32 + 18 = 50 design px, which is 48dp on a 360dp-wide screen.
        val h = (boxHeight ?: 32) + (paddingVertical ?: 18)
        return pxToDp(context, h.toFloat()).dp
    }
    
    fun roundRadiusToPercent(roundRadius: Int?): Int {
        val rr = roundRadius ?: 0
        // Halves the radius and clamps it to 0..50; for example 30 gives 15, 120 gives 50, and a
        // negative value gives 0.
        val clamped = (rr / 2f).coerceIn(0f, 50f)
        return clamped.toInt()
    }
    
    private const val DESIGN_WIDTH = 375
}
