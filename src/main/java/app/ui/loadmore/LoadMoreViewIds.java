package app.ui.loadmore;

import com.norvovia.R;

/**
 * LoadMore View
 */
public class LoadMoreViewIds extends f4.a_2 {

    /**
     * b() gives the layout; f(), d() and c() give the loading, fail and end view ids.
     */
    @Override
    public int b() {
        return R.layout.quick_view_load_more;
    }

    @Override
    public int f() {
        return R.id.load_more_loading_view;
    }

    @Override
    public int d() {
        return R.id.load_more_load_fail_view;
    }

    @Override
    public int c() {
        return R.id.load_more_load_end_view;
    }

}
