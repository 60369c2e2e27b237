/*
 * Stand-in for BRV's HoverLinearLayoutManager (com.github.liangjingkanji:BRV, a JitPack-only library not
 * served here): a LinearLayoutManager with the library's four-argument constructor. It lays items out in
 * a line; it does not pin hover (sticky) headers.
 */
package com.drake.brv.layoutmanager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;

public class HoverLinearLayoutManager extends LinearLayoutManager {
    public HoverLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
