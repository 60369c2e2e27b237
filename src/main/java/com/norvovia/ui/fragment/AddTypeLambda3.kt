package com.norvovia.ui.fragment

// Maps any item at any position to the fixed layout registered through BindingAdapter.addType.
class AddTypeLambda3(private val layout: Int) : kotlin.jvm.internal.Lambda<Int>(2), kotlin.jvm.functions.Function2<Any, Int, Int> {
    /**
     * Item and position never affect the result, which is always the same layout.
     */
    override fun invoke(item: Any, position: Int): Int = layout
}
