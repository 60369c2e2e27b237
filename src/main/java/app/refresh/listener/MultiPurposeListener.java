package app.refresh.listener;

import com.scwang.smart.refresh.layout.api.RefreshFooter;
import com.scwang.smart.refresh.layout.api.RefreshHeader;

/**
 * 多功能监听接口
 *
 */
public interface MultiPurposeListener extends RefreshLoadMoreListener, StateChangeListener {


    /**
     * 头部移动
     */
    void onHeaderMoving(RefreshHeader header, boolean isDragging, float percent, int offset, int headerHeight, int maxDragHeight);

    /**
     * 头部开始释放
     */
    void onHeaderReleased(RefreshHeader header, int headerHeight, int maxDragHeight);

    /**
     * 头部开始动画
     */
    void onHeaderStartAnimator(RefreshHeader header, int headerHeight, int maxDragHeight);

    /**
     * 头部完成
     */
    void onHeaderFinish(RefreshHeader header, boolean success);

    /**
     * 底部移动
     */
    void onFooterMoving(RefreshFooter footer, boolean isDragging, float percent, int offset, int footerHeight, int maxDragHeight);

    /**
     * 底部开始释放
     */
    void onFooterReleased(RefreshFooter footer, int footerHeight, int maxDragHeight);

    /**
     * 底部开始动画
     */
    void onFooterStartAnimator(RefreshFooter footer, int footerHeight, int maxDragHeight);

    /**
     * 底部完成
     */
    void onFooterFinish(RefreshFooter footer, boolean success);
}
