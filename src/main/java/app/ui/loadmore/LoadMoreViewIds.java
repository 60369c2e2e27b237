package app.ui.loadmore;

import com.chad.library.adapter.base.loadmore.LoadMoreView;
import com.norvovia.R;

/**
 * LoadMore View
 */
public class LoadMoreViewIds extends LoadMoreView {

    /**
     * The layout, then the ids of its loading, fail and end views.
     */
    @Override
    public int getLayoutId() {
        return R.layout.quick_view_load_more;
    }

    @Override
    public int getLoadingViewId() {
        return R.id.load_more_loading_view;
    }

    @Override
    public int getLoadFailViewId() {
        return R.id.load_more_load_fail_view;
    }

    @Override
    public int getLoadEndViewId() {
        return R.id.load_more_load_end_view;
    }

}
