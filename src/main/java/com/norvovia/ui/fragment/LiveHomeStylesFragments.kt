/*
 * LiveHomeStylesFragment carries all the behaviour. On view creation it adds a popular-topics
 * HistoricalTopicListFragment to its container. A UI refresh is passed on to whatever Refreshable
 * child sits in that container. The five numbered subclasses add only a newInstance factory, so
 * every style shows the same page.
 */
package com.norvovia.ui.fragment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.norvovia.R
import refresh.Refreshable

/**
 * A live-home page of one home style: the room's popular topics (HistoricalTopicListFragment) in
 * its frame_container, refreshed when the page is asked to refresh.
 */
abstract class LiveHomeStylesFragment : Fragment(R.layout.fragment_live_home), Refreshable {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Child fragments come back with saved state, so the topic list is added only when the
        // container is empty.
        if (childFragmentManager.findFragmentById(R.id.frame_container) == null) {
            childFragmentManager.beginTransaction()
                .add(
                    R.id.frame_container,
                    HistoricalTopicListFragment.createWithType(HistoricalTopicListFragment.LiveTopicPageType.POPULAR)
                )
                .commit()
        }
    }

    /**
     * The tag is passed through unchanged. If the child is not Refreshable, or there is no child,
     * nothing happens.
     */
    override fun onUIRefresh(tag: Any) {
        (childFragmentManager.findFragmentById(R.id.frame_container) as? Refreshable)?.onRefresh(tag)
    }
}

/**
 * Each style subclass differs only by class, which lets callers pick a style by type.
 */
class LiveHomeStyles1Fragment : LiveHomeStylesFragment() {
    companion object {
        fun newInstance() = LiveHomeStyles1Fragment()
    }
}

class LiveHomeStyles2Fragment : LiveHomeStylesFragment() {
    companion object {
        fun newInstance() = LiveHomeStyles2Fragment()
    }
}

class LiveHomeStyles3Fragment : LiveHomeStylesFragment() {
    companion object {
        fun newInstance() = LiveHomeStyles3Fragment()
    }
}

class LiveHomeStyles4Fragment : LiveHomeStylesFragment() {
    companion object {
        fun newInstance() = LiveHomeStyles4Fragment()
    }
}

class LiveHomeStyles5Fragment : LiveHomeStylesFragment() {
    companion object {
        fun newInstance() = LiveHomeStyles5Fragment()
    }
}
