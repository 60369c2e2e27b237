package app.refresh.listener;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * 创建 Footer 的工厂
 *
 */
public interface FooterFactory {

    /**
     * 创建 Footer
     *
     * @param context       Context
     * @param refreshLayout RefreshLayout 实例
     */
    @NonNull
    sa.d createFooter(@NonNull Context context, @NonNull sa.f refreshLayout);
}
