package app.refresh.listener;

/**
 * 多功能监听接口
 *
 */
public interface MultiPurposeListener extends RefreshLoadMoreListener, StateChangeListener {


    /**
     * 头部移动
     */
    void onHeaderMoving(sa.c_2 header, boolean isDragging, float percent, int offset, int headerHeight, int maxDragHeight);

    /**
     * 头部开始释放
     */
    void onHeaderReleased(sa.c_2 header, int headerHeight, int maxDragHeight);

    /**
     * 头部开始动画
     */
    void onHeaderStartAnimator(sa.c_2 header, int headerHeight, int maxDragHeight);

    /**
     * 头部完成
     */
    void onHeaderFinish(sa.c_2 header, boolean success);

    /**
     * 底部移动
     */
    void onFooterMoving(sa.d footer, boolean isDragging, float percent, int offset, int footerHeight, int maxDragHeight);

    /**
     * 底部开始释放
     */
    void onFooterReleased(sa.d footer, int footerHeight, int maxDragHeight);

    /**
     * 底部开始动画
     */
    void onFooterStartAnimator(sa.d footer, int footerHeight, int maxDragHeight);

    /**
     * 底部完成
     */
    void onFooterFinish(sa.d footer, boolean success);
}
