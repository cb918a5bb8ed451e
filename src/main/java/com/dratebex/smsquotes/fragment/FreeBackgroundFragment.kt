/*
 * Shows free background images in a two-column staggered grid, loaded page by page through a
 * JSON-RPC "list_background" call filtered by mCategory. onViewCreated binds the views, builds the
 * adapter around mItemClick, resets the scroll listener and requests the first page. Later pages
 * are requested by the scroll listener with a cursor; each response is appended to the adapter,
 * its last item's cursor is stored in the listener and the loading flag is cleared.
 * Pull-to-refresh and resetListWithCategory clear the adapter and listener, then load again from
 * an empty cursor.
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

class FreeBackgroundFragment : FragmentWithMovableTextView(){

    lateinit var mRecyclerView: RecyclerView
    lateinit var mEmptyLinearLayout: LinearLayout
    lateinit var mSwipeRefreshLayout: SwipeRefreshLayout
    /**
     * Created once per fragment instance on first use; the listener hands back a cursor, which
     * becomes the page request.
     */
    internal val mScrollListener : StaggeredGridLayoutScrollListener by lazy {
        StaggeredGridLayoutScrollListener { cursor ->
            listBackgrounds(cursor)
        }
    }
    /**
     * Sent as the only entry of the request's "tags" array; changed through resetListWithCategory.
     */
    var mCategory: String = ""
    lateinit var mAdapter: BackgroundImageAdapter
    /**
     * Must be assigned before onViewCreated runs, because setupRecyclerLayout passes it to the
     * adapter and reading an unset lateinit property throws.
     */
    lateinit var mItemClick: (BackgroundImageItem) -> Unit

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Uses the parent's view when it supplies one; otherwise this fragment's own layout is
        // inflated.
        val view = super.onCreateView(inflater, container, savedInstanceState) ?: inflater!!.inflate(R.layout.fragment_free_background, container, false)
        // Keeps this fragment instance across configuration changes; a new view loads its list
        // again.
        retainInstance = true
        setHasOptionsMenu(true)
        return view
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mRecyclerView = view!!.findViewById(R.id.recycler_view) as RecyclerView
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout) as SwipeRefreshLayout
        mEmptyLinearLayout = view.findViewById(R.id.empty_layout) as LinearLayout

        setupRecyclerLayout()
    }

    private fun setupRecyclerLayout() {
        mRecyclerView.addOnScrollListener(
                mScrollListener
        )
        val layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        mRecyclerView.layoutManager = layoutManager
        mAdapter = BackgroundImageAdapter(activity as AppCompatActivity, false, mItemClick)
        // Each notifyDataSetChanged after adding or clearing items reaches onChanged, so the empty
        // layout is shown or hidden after every page load and reset.
        mAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override public fun onChanged() {
                super.onChanged()
                checkAdapterIsEmpty()
            }

            override public fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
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
     * async runs the request off the main thread, and every view change is posted back through
     * uiThread. Calling with no argument asks for the first page.
     */
    fun listBackgrounds(cursor: String = "") = async {
        // Skip pages that were already requested
        if (!mScrollListener.cursorLoadedOrLoading(cursor)) {
            uiThread {
                mSwipeRefreshLayout.isRefreshing = true
            }

            val params = HashMap<String, Any>()
            params.put("cursor", cursor)
            params.put("is_free", true)
            params.put("tags", arrayOf(mCategory))
            val request = JSONRPC2Request("list_background", params, "req-001")
            val mJsonRPC2Session = (activity.application as SmsQuoteApplication).mJsonRPC2Session
            try {
                mJsonRPC2Session.send(request)?.let {
                    val gson = Gson()
                    // The response is serialised back to a JSON string so Gson can map it onto
                    // BackgroundImageItemJsonResult, whose result list holds the page's items.
                    val result = gson.fromJson(it.toJSONObject().toJSONString(), BackgroundImageItemJsonResult().javaClass)
                    uiThread {
                        val adapter = (mRecyclerView.adapter as BackgroundImageAdapter)
                        adapter.addItems(result.result)
                        mRecyclerView.adapter.notifyDataSetChanged()
                        mSwipeRefreshLayout.isRefreshing = false
                        if (result.result.size > 0) {
                            // For a page whose last item has cursor "c3", the next scroll request
                            // sends "c3"; a null cursor is stored as an empty string, and an empty
                            // page leaves mCursor as it was.
                            mScrollListener.mCursor = result.result[result.result.size - 1].cursor ?: ""
                        }
                        // The loading flag is cleared after a response has been applied, or after
                        // a failed request.
                        mScrollListener.mIsLoading = false
                    }
                }
            } catch (e: Exception) {
                // Any exception from sending or parsing ends this load; items already shown stay
                // in the list.
                Log.d("almond", "Error:" + e.message)
                uiThread {
                    mSwipeRefreshLayout.isRefreshing = false
                    mScrollListener.mIsLoading = false
                }
            }
        }
    }

    /**
     * Needs the view to exist, since mRecyclerView is read here. The listener is reset so the
     * empty first-page cursor is not skipped as already loaded.
     */
    fun resetListWithCategory(category: String) {
        mCategory = category
        (mRecyclerView.adapter as BackgroundImageAdapter).resetItems()
        mRecyclerView.adapter.notifyDataSetChanged()
        mScrollListener.reset()
        listBackgrounds()
    }

    protected fun setupPullRefresh() {
        // Runs the same clear, reset and reload steps as resetListWithCategory, keeping the
        // current category.
        mSwipeRefreshLayout.setOnRefreshListener {
            (mRecyclerView.adapter as BackgroundImageAdapter).resetItems()
            mRecyclerView.adapter.notifyDataSetChanged()
            mScrollListener.reset()
            listBackgrounds()
        }
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                R.color.colorPrimaryDark,
                R.color.colorPrimary,
                R.color.colorPrimaryDark)
    }
}
