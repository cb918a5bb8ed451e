/*
 * Shows a two-column staggered grid of non-free background images for one category tag, fetched
 * page by page over the application's JSON-RPC session. onViewCreated binds the views and calls
 * setupRecyclerLayout, which wires the adapter, the empty-state observer and pull-to-refresh,
 * resets the scroll listener and starts the first load. listBackgrounds sends the request on a
 * background thread and appends results on the UI thread. It stores the last item's cursor in the
 * shared scroll listener so the next scroll-triggered load continues from there. Category changes
 * and pull-to-refresh both clear the adapter, reset the listener and reload from an empty cursor.
 */
package com.dratebex.smsquotes.fragment

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.google.gson.Gson
import com.dratebex.smsquotes.R
import com.dratebex.smsquotes.SmsQuoteApplication
import com.dratebex.smsquotes.extensions.FragmentWithMovableTextView
import com.dratebex.smsquotes.server.BackgroundImageAdapter
import com.dratebex.smsquotes.server.BackgroundImageItem
import com.dratebex.smsquotes.server.BackgroundImageItemJsonResult
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request

import lib.monmonja.library.views.recycler.StaggeredGridLayoutScrollListener

import org.jetbrains.anko.async
import org.jetbrains.anko.uiThread

open class LockedBackgroundFragment : FragmentWithMovableTextView() {

    lateinit var mEmptyLinearLayout: LinearLayout
    lateinit var mSwipeRefreshLayout: SwipeRefreshLayout
    /**
     * Must be assigned before onViewCreated, because setupRecyclerLayout passes it to the adapter
     * and reading an unset lateinit throws.
     */
    lateinit var mItemClick: (BackgroundImageItem) -> Unit
    lateinit var mAdapter: BackgroundImageAdapter
    /**
     * Created once per retained instance; when the listener asks for more, the cursor it passes
     * goes straight to listBackgrounds.
     */
    internal val mScrollListener: StaggeredGridLayoutScrollListener by lazy { StaggeredGridLayoutScrollListener { cursor -> listBackgrounds(cursor) } }
    lateinit var mRecyclerView: RecyclerView
    /**
     * Sent as the only element of the request's tags array; changed through resetListWithCategory.
     */
    var mCategory = ""

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Uses the superclass view when it returns one, otherwise inflates this fragment's own
        // layout.
        val contentView = super.onCreateView(inflater, container, savedInstanceState) ?: inflater!!.inflate(R.layout.fragment_free_background, container, false)
        // Keeps this instance across configuration changes; a new view loads its list again.
        retainInstance = true
        setHasOptionsMenu(true)
        return contentView
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mRecyclerView = view!!.findViewById(R.id.recycler_view) as RecyclerView
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout) as SwipeRefreshLayout
        mEmptyLinearLayout = view.findViewById(R.id.empty_layout) as LinearLayout
        setupRecyclerLayout()
    }


    private fun setupRecyclerLayout() {
        mRecyclerView.addOnScrollListener(mScrollListener)
        mRecyclerView.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        mAdapter = BackgroundImageAdapter(activity as AppCompatActivity, true, mItemClick)
        // listBackgrounds and both reset paths call notifyDataSetChanged, which reaches onChanged,
        // so the empty view is rechecked after every load and clear.
        mAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                super.onChanged()
                checkAdapterIsEmpty()
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                super.onItemRangeRemoved(positionStart, itemCount)
                checkAdapterIsEmpty()
            }
        })
        mRecyclerView.adapter = mAdapter
        setupPullRefresh()
        // A retained instance keeps its listener across a new view, whose adapter starts empty.
        mScrollListener.reset()
        listBackgrounds()
    }

    private fun checkAdapterIsEmpty() {
        if (mAdapter.itemCount == 0) {
            mEmptyLinearLayout.visibility = View.VISIBLE
        } else {
            mEmptyLinearLayout.visibility = View.GONE
        }
    }

    /**
     * The body runs on a background thread through async, so every view or listener change is
     * wrapped in uiThread.
     */
    fun listBackgrounds(cursor: String = "") = async {
        if (!mScrollListener.cursorLoadedOrLoading(cursor)) {
            uiThread {
                mSwipeRefreshLayout.isRefreshing = true
            }
            val params = hashMapOf<String, Any>()
            params.put("cursor", cursor)
            params.put("is_free", false)
            params.put("tags", arrayOf(mCategory))
            // Asks list_background for the page after the given cursor, with is_free false and the
            // current category.
            val request = JSONRPC2Request("list_background", params, "req-001")
            val session = (activity.application as SmsQuoteApplication).mJsonRPC2Session
            try {
                val response = session.send(request)
                if (response != null) {
                    val gson = Gson()
                    // Converts the response back to a JSON string so Gson can map it onto
                    // BackgroundImageItemJsonResult.
                    val result = gson.fromJson(response.toJSONObject().toJSONString(), BackgroundImageItemJsonResult().javaClass)
                    uiThread {
                        (mRecyclerView.adapter as BackgroundImageAdapter).addItems(result.result)
                        mRecyclerView.adapter.notifyDataSetChanged()
                        mSwipeRefreshLayout.isRefreshing = false
                        if (result.result.size > 0) {
                            // The last item's cursor becomes the next page's start; for a 20-item
                            // page that is the item at index 19, and a null cursor is stored as
                            // empty. An empty page leaves the stored cursor unchanged.
                            mScrollListener.mCursor = result.result[result.result.size - 1].cursor ?: ""
                        }
                        // Cleared on the UI thread after the items are added, so a later scroll
                        // can start the next load.
                        mScrollListener.mIsLoading = false
                    }
                }
            } catch (ex: Exception) {
                // On failure the items already shown stay, and only the spinner and loading flag
                // are reset.
                Log.d("almond", "Error:${ex.message}")
                uiThread {
                    mSwipeRefreshLayout.isRefreshing = false
                    mScrollListener.mIsLoading = false
                }
            }
        }
    }

    /**
     * The listener is reset after the adapter is cleared and before the load, so the first page of
     * the new category is requested with a fresh cursor state.
     */
    fun resetListWithCategory(category: String) {
        mCategory = category
        (mRecyclerView.adapter as BackgroundImageAdapter).resetItems()
        mRecyclerView.adapter.notifyDataSetChanged()
        mScrollListener.reset()
        listBackgrounds()
    }

    protected fun setupPullRefresh() {
        // Follows the same clear, notify, reset, reload order as resetListWithCategory, keeping
        // the current category.
        mSwipeRefreshLayout.setOnRefreshListener {
            (mRecyclerView.adapter as BackgroundImageAdapter).resetItems()
            mRecyclerView.adapter.notifyDataSetChanged()
            mScrollListener.reset()
            listBackgrounds()
        }
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark,
                R.color.colorPrimary, R.color.colorPrimaryDark)
    }


}
