/*
 * File-private singleton no-argument function object whose invocation does nothing and returns
 * Unit.
 */
package com.vellevik.lib_base.base

/**
 * 默认什么都不处理的简单函数
 */
private object NoOpAction2 : () -> Unit {
    override fun invoke() {
        // 空白函数，不需要处理
    }
}
