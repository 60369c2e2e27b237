package app.refresh.listener;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * 创建 Header 的工厂
 *
 */
public interface HeaderFactory {

    /**
     * 创建 Header
     *
     * @param context       Context
     * @param refreshLayout RefreshLayout 实例
     */
    @NonNull
    sa.c_2 createHeader(@NonNull Context context, @NonNull sa.f refreshLayout);
}
