/*
 * Stand-in for BRV's PageRefreshLayout (com.github.liangjingkanji:BRV, a JitPack-only library not served
 * here): SmartRefreshLayout with BRV's onRefresh block, run when the user pulls to refresh.
 */
package com.drake.brv

import android.content.Context
import android.util.AttributeSet
import com.scwang.smart.refresh.layout.SmartRefreshLayout

open class PageRefreshLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : SmartRefreshLayout(context, attrs) {

    fun onRefresh(block: PageRefreshLayout.() -> Unit): PageRefreshLayout {
        setOnRefreshListener { block() }
        return this
    }
}
