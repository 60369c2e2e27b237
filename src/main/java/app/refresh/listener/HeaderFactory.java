package app.refresh.listener;

import com.scwang.smart.refresh.layout.api.RefreshHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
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
    RefreshHeader createHeader(@NonNull Context context, @NonNull RefreshLayout refreshLayout);
}
