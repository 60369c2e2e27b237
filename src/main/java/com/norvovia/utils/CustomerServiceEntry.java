/*
 * Static entry whose only action is one warning log with a fixed tag and message. The possibly
 * null bean is not read, and no navigation or other side effect happens.
 */
package com.norvovia.utils;

import androidx.compose.runtime.internal.StabilityInferred;

import com.vellevik.lib_base.bean.Go2CustomerServiceBean;
import com.vellevik.lib_base.utils.LogUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 客服入口：当前渠道未集成客服模块，仅打印告警日志，不跳转。
 */
@StabilityInferred(parameters = 1)
public final class CustomerServiceEntry {
    public static final int $stable = 0;
    @NotNull
    public static final CustomerServiceEntry INSTANCE = new CustomerServiceEntry();

    private CustomerServiceEntry() {}

    public static void start2CustomerService(@Nullable Go2CustomerServiceBean bean) {
        LogUtils.w("CustomerServiceEntry", "\u5f53\u524d\u6e20\u9053\u672a\u96c6\u6210\u5ba2\u670d\u6a21\u5757");
    }
}
