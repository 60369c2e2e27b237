package app.refresh.listener;

import com.scwang.smart.refresh.layout.api.RefreshFooter;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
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
    RefreshFooter createFooter(@NonNull Context context, @NonNull RefreshLayout refreshLayout);
}
