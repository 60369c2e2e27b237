package app.refresh.listener;

import com.scwang.smart.refresh.layout.api.RefreshLayout;
import android.content.Context;

import androidx.annotation.NonNull;

/**
 * RefreshLayout 初始化
 *
 */
public interface LayoutInitializer {

    /**
     * 初始化 RefreshLayout
     */
    void initLayout(@NonNull Context context, @NonNull RefreshLayout refreshLayout);
}
