/*
 * Shows a scrolling, pull-to-refresh list of background categories that are fetched page by page
 * over JSON-RPC. The views must be bound in onViewCreated before setupRecyclerLayout runs, because
 * that setup reads the lateinit fields. Setup wires the scroll listener, adapter, empty-state
 * observer and pull-refresh, then loads the first page. listCategories sends the request on a
 * background thread. On the UI thread it then appends the items, records the last item's cursor in
 * the scroll listener and clears its loading flag.
 */
package com.dratebex.smsquotes.fragment

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.google.gson.Gson
import com.dratebex.smsquotes.R
import com.dratebex.smsquotes.SmsQuoteApplication
import com.dratebex.smsquotes.extensions.FragmentWithMovableTextView
import com.dratebex.smsquotes.server.BackgroundCategoryAdapter
import com.dratebex.smsquotes.server.BackgroundCategoryItem
import com.dratebex.smsquotes.server.BackgroundCategoryItemJsonResult
import com.dratebex.smsquotes.views.LinearLayoutScrollListener
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request
import org.jetbrains.anko.async
import org.jetbrains.anko.uiThread

public class BrowseCategoryFragment : FragmentWithMovableTextView() {

    companion object {
        var TAG = "BrowseCategoryFragment"
    }

    lateinit var mRecyclerView: RecyclerView
    lateinit var mSwipeRefreshLayout: SwipeRefreshLayout
    lateinit var mEmptyLinearLayout: LinearLayout
    lateinit var mScrollListener: LinearLayoutScrollListener
    lateinit var mAdapter: BackgroundCategoryAdapter
    /**
     * Read lazily inside the adapter's click lambda, so it only has to be set before the first
     * item click, not before setup.
     */
    lateinit var mItemClick: (BackgroundCategoryItem) -> Unit

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var contentView = super.onCreateView(inflater, container, savedInstanceState)

        // The superclass may supply the view; the category layout is inflated only when it returns
        // null.
        if (contentView == null) {
            contentView = inflater!!.inflate(R.layout.fragment_background_category, container, false)
        }

        // Keeps this fragment instance, with its adapter and listener state, across configuration
        // changes.
        setRetainInstance(true)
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
        // The listener calls back with the cursor of the next page when scrolling needs more
        // items.
        mScrollListener = LinearLayoutScrollListener({ cursor -> listCategories(cursor) })
        mRecyclerView.addOnScrollListener(mScrollListener)
        var linearLayoutManager = LinearLayoutManager(activity)
        mRecyclerView.layoutManager = linearLayoutManager

        mAdapter = BackgroundCategoryAdapter(activity as AppCompatActivity, false, { item -> mItemClick.invoke(item) })
        // Only full changes and removals re-check emptiness; both loading and refreshing call
        // notifyDataSetChanged, which reaches onChanged.
        mAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                super.onChanged()
                // toggling emptiness
                checkAdapterIsEmpty()
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                super.onItemRangeRemoved(positionStart, itemCount)
                checkAdapterIsEmpty()
            }
        })
        mRecyclerView.adapter = mAdapter
        setupPullRefresh()
        // An empty cursor requests the first page.
        listCategories()
    }

    private fun checkAdapterIsEmpty() {
        if (mAdapter.itemCount == 0)
            mEmptyLinearLayout.visibility = View.VISIBLE
        else
            mEmptyLinearLayout.visibility = View.GONE
    }


    /**
     * Runs on a background thread, so every view or listener update is wrapped in uiThread.
     */
    fun listCategories(cursor: String = "") = async() {
        // Proceeds only when the listener reports this cursor as neither loaded nor loading, which
        // keeps repeated scroll callbacks from re-requesting the same page.
        if (!mScrollListener.cursorLoadedOrLoading(cursor)) {
            uiThread {
                mSwipeRefreshLayout.isRefreshing = true
            }
            val params = HashMap<String, Any>()
            params.put("cursor", cursor)
            val request = JSONRPC2Request("get_background_category", params, "req-001")

            val application = activity.application as SmsQuoteApplication
            val session = application.mJsonRPC2Session
            try {
                // Blocking network call, acceptable here because this block is off the main
                // thread.
                val response = session.send(request)
                if (response != null) {
                    val gson = Gson()

                    // The response is serialised back to a JSON string so Gson can map it onto the
                    // result class.
                    val backgroundCategoryResult = gson.fromJson(
                            response.toJSONObject().toJSONString(),
                            BackgroundCategoryItemJsonResult().javaClass
                    )
                    uiThread {
                        (mRecyclerView.adapter as BackgroundCategoryAdapter).addItems(backgroundCategoryResult.result)
                        mRecyclerView.adapter.notifyDataSetChanged()
                        mSwipeRefreshLayout.isRefreshing = false
                        // push the recent cursor
                        if (backgroundCategoryResult.result.size > 0) {
                            // The last item's cursor becomes the next page's token: items with
                            // cursors a, b, c set it to "c", and a null cursor becomes "". An
                            // empty page leaves the previous cursor in place.
                            mScrollListener.mCursor = backgroundCategoryResult.result.get(backgroundCategoryResult.result.size - 1).cursor ?: ""
                        }
                        // Clearing the flag only after the items are added lets the next scroll
                        // trigger a further load.
                        mScrollListener.mIsLoading = false
                    }
                }
            } catch (e: Exception) {
                Log.d("almond", "Error:" + e.message)
                // Stops the spinner and clears the loading flag on any failure, so a later scroll
                // or refresh can try again.
                uiThread {
                    mSwipeRefreshLayout.isRefreshing = false
                    mScrollListener.mIsLoading = false
                }
            }
        }
    }

    protected fun setupPullRefresh() {
        mSwipeRefreshLayout.setOnRefreshListener {
            (mRecyclerView.adapter as BackgroundCategoryAdapter).resetItems()
            mRecyclerView.adapter.notifyDataSetChanged()
            mScrollListener.reset()
            listCategories()
        }
        mSwipeRefreshLayout.setColorSchemeResources(
                R.color.colorPrimary, R.color.colorPrimaryDark,
                R.color.colorPrimary, R.color.colorPrimaryDark);
    }
}
