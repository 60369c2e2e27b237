/*
 * One private list view serves both screens in this file. Each activity builds it with a lambda
 * that loads a page through its own view model, makes its RecyclerView the whole content, collects
 * the view model's listFlow into show and then asks for page 1 itself. The list view keeps its own
 * page counter and requests the next page when the user scrolls down to the bottom. Each emission
 * replaces the items shown, and a tap on a drama opens ShortPlayDetailsActivity.
 */
package vzan.live.chuan_shan_jia.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.viewModels
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch
import vzan.live.chuan_shan_jia.bean.ShortPlayItemBean
import vzan.live.chuan_shan_jia.viewmodel.ShortPlayCollectionListViewModel
import vzan.live.chuan_shan_jia.viewmodel.ShortPlayUnlockListViewModel

/**
 * A list of dramas; a drama opens its detail screen at the episode the list gives, and scrolling
 * to the end loads the next page.
 */
private class ShortPlayListView(activity: FragmentActivity, private val loadPage: (Int) -> Unit) {
    /**
     * The adapter reads this list directly, so it is changed only in show, which notifies the
     * adapter right after.
     */
    private val items = ArrayList<ShortPlayItemBean>()
    /**
     * Starts at 1 because the activities request page 1 themselves, so the first time the user
     * reaches the bottom, page 2 is requested.
     */
    private var page = 1
    val recyclerView = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(activity)
        adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            // Each row is a plain TextView with 32 px of padding on every side; there is one view
            // type.
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(TextView(parent.context).apply { setPadding(32, 32, 32, 32) }) {}

            override fun getItemCount() = items.size

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val item = items[position]
                (holder.itemView as TextView).text = item.dramaTitle ?: item.dramaId
                holder.itemView.setOnClickListener {
                    // A missing or non-numeric id makes the tap do nothing; "123" opens drama
                    // 123L.
                    val id = item.dramaId?.toLongOrNull() ?: return@setOnClickListener
                    // An item without an episode opens at episode 1.
                    activity.startActivity(ShortPlayDetailsActivity.createIntent(activity, id, item.episode ?: 1))
                }
            }
        }
        addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // dy > 0 keeps upward scrolls out, and canScrollVertically(1) is false only at the
                // bottom; every such scroll event raises page by one before passing it on.
                if (dy > 0 && !recyclerView.canScrollVertically(1)) loadPage(++page)
            }
        })
    }

    @Suppress("NotifyDataSetChanged")
    fun show(list: List<ShortPlayItemBean>?) {
        items.clear()
        items.addAll(list.orEmpty())
        // The whole list is replaced at once, so a full refresh is used instead of per-item
        // notifications.
        recyclerView.adapter?.notifyDataSetChanged()
    }
}

/**
 * The dramas the user collected.
 */
class ShortPlayCollectionListActivity : FragmentActivity() {
    private val viewModel: ShortPlayCollectionListViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = ShortPlayListView(this) { viewModel.loadList(it) }
        setContentView(list.recyclerView)
        // Collection runs in the activity's lifecycleScope and ends with it; null data shows an
        // empty list.
        lifecycleScope.launch { viewModel.listFlow.collect { list.show(it.data) } }
        // Called after the collector is launched, so the first page's result reaches the list.
        viewModel.loadList(1)
    }

    companion object {
        fun newIntent(context: Context) = Intent(context, ShortPlayCollectionListActivity::class.java)
    }
}

/**
 * The dramas the user unlocked episodes of.
 */
class ShortPlayUnlockListActivity : FragmentActivity() {
    private val viewModel: ShortPlayUnlockListViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = ShortPlayListView(this) { viewModel.loadList(it) }
        setContentView(list.recyclerView)
        lifecycleScope.launch { viewModel.listFlow.collect { list.show(it.data) } }
        viewModel.loadList(1)
    }

    companion object {
        fun newIntent(context: Context) = Intent(context, ShortPlayUnlockListActivity::class.java)
    }
}
