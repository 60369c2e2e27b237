/*
 * Adds a Compose modifier that draws content in grayscale. It renders the content into an
 * offscreen layer whose paint has a zero-saturation color filter. Layout and measurement are
 * unchanged, and when disabled the receiver is returned as is.
 */
package com.norvovia.utils

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Paint

/**
 * 给 Modifier 添加灰白效果，只影响绘制，不改变布局
 */
fun Modifier.grayScale(enabled: Boolean): Modifier {
    if (!enabled) return this // 直接返回原 Modifier

    // A new Paint and matrix are created on every draw pass.
    return this.drawWithContent {
        // 获取 DrawScope 的画布
        val canvas = drawContext.canvas

        // 创建画笔
        val paint = Paint()

        // 创建颜色矩阵，将彩色转换为灰白（去掉饱和度）
        val colorMatrix = ColorMatrix().apply {
            setToSaturation(0f)
        }
        paint.colorFilter = ColorFilter.colorMatrix(colorMatrix)

        // 将绘制内容保存到一个离屏 layer
        canvas.saveLayer(Rect(Offset.Zero, size), paint)

        // 绘制原内容
        drawContent()

        // 恢复画布，将离屏内容应用灰白效果后渲染到屏幕
        canvas.restore()
    }
}
