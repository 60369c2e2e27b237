package app.refresh.listener;

import android.view.View;

/**
 * 判断内容是否可以滚动接口
 *
 */
public interface ScrollCheckListener {

    /**
     * 是否可以向上滚动
     */
    boolean canScrollUp(View content);

    /**
     * 是否可以向下滚动
     */
    boolean canScrollDown(View content);
}
