/*
 * Stand-in for AnsenShape's AnsenTextView (com.ansen.shape, a JitPack-only library not served here): a
 * TextView whose background is a solid colour it draws itself. setSolidColor takes the colour, refresh()
 * draws it; refreshState() draws the current enabled state, dimmed when disabled. Without a solid colour
 * the view keeps the background the layout gave it.
 */
package com.ansen.shape;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class AnsenTextView extends AppCompatTextView {

    private Integer solidColor;

    public AnsenTextView(Context context) {
        super(context);
    }

    public AnsenTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnsenTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSolidColor(int color) {
        solidColor = color;
    }

    public void refresh() {
        if (solidColor == null) {
            return;
        }
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(solidColor);
        setBackground(drawable);
    }

    public void refreshState() {
        refresh();
        refreshDrawableState();
        setAlpha(isEnabled() ? 1f : 0.5f);
    }
}
