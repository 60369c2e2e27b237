/*
 * Styles a range of a SpannableStringBuilder in place with a click handler, a colour or a size.
 * Each setter returns without change when either end falls outside the text, and its spans do not
 * grow over text inserted at their edges. ClickSpan passes clicks on to a lambda.
 */
package com.vellevik.lib_base.utils

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.AbsoluteSizeSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import resource.ColorResolver
import com.vellevik.lib_base.R

object SpanUtils {

    /**
     * Start and end default to the whole text; clicks reach the span only if the TextView uses a
     * LinkMovementMethod.
     */
    fun setClickSpan(
        sp: SpannableStringBuilder,
        start: Int = 0, end: Int = sp.length, onClick: (View) -> Unit
    ) {
        if (start < 0 || start > sp.length || end < 0 || end > sp.length) {
            return
        }
        sp.setSpan(ClickSpan(onClick), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /**
     * The default colour is looked up on each call that leaves it out.
     */
    fun setTextColor(
        sp: SpannableStringBuilder,
        color: Int = ColorResolver.getColor(R.color.color_00B849),
        start: Int = 0, end: Int = sp.length
    ) {
        if (start < 0 || start > sp.length || end < 0 || end > sp.length) {
            return
        }
        sp.setSpan(ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    fun setTextSize(
        sp: SpannableStringBuilder,
        size: Int,
        start: Int = 0, end: Int = sp.length
    ) {
        if (start < 0 || start > sp.length || end < 0 || end > sp.length) {
            return
        }
        // The true flag reads size as dp rather than pixels.
        sp.setSpan(AbsoluteSizeSpan(size, true), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    class ClickSpan(private val onClick: (View) -> Unit) : ClickableSpan() {
        override fun onClick(v: View) {
            onClick.invoke(v)
        }

        /**
         * Replaces the default link look: no underline, the text keeps its current colour, and
         * the highlight colour is set to R.color.transparent.
         */
        override fun updateDrawState(ds: TextPaint) {
            // Saved first because the super call repaints the text in the link colour.
            val textColor = ds.color
            super.updateDrawState(ds)
            ds.isUnderlineText = false
            ds.color = textColor
            ds.bgColor = ColorResolver.getColor(R.color.transparent)
        }
    }
}
