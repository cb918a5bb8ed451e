/*
 * Shows a pull-to-refresh, paged list of free fonts fetched with a "free_fonts" JSON-RPC request
 * and lets the user apply a picked font to the movable quote text. After the views are bound,
 * setupRecyclerLayout wires the scroll listener, the adapter, the empty-view observer and
 * pull-to-refresh, then loads the first page. listFonts does the network work off the main thread
 * and posts results back to it. The adapter's items and the scroll listener's cursor and loading
 * flag are the state shared between paging, refreshing and error handling.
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
import com.dratebex.smsquotes.server.FontItemAdapter
import com.dratebex.smsquotes.server.FontItemJsonResult
import com.dratebex.smsquotes.views.LinearLayoutScrollListener
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request
import lib.monmonja.library.views.recycler.DividerItemDecoration
import org.jetbrains.anko.async
import org.jetbrains.anko.uiThread
import java.io.File
import java.util.HashMap

open class FreeFontFragment : FragmentWithMovableTextView() {

    lateinit var mRecyclerView : RecyclerView
    lateinit var mSwipeRefreshLayout : SwipeRefreshLayout
    lateinit var mFontAdapter : FontItemAdapter
    lateinit var mEmptyLinearLayout : LinearLayout

    lateinit var mScrollListener : LinearLayoutScrollListener

    /**
     * Called by the data observer below, so the empty layout follows every full change or removal
     * of the list.
     */
    private fun checkAdapterIsEmpty() {
        if(mFontAdapter.itemCount == 0) {
            mEmptyLinearLayout.visibility = View.VISIBLE
        } else {
            mEmptyLinearLayout.visibility = View.GONE
        }
    }

    override fun onCreateView(inflater : LayoutInflater?, container : ViewGroup?, savedInstanceState : Bundle?) : View? {
        var retView = super.onCreateView(inflater, container, savedInstanceState)

        // A view from the parent fragment takes precedence; this layout is inflated only when none
        // is returned.
        if (retView == null) {
            retView = inflater!!.inflate(R.layout.fragment_free_font, container, false)
        }

        // A retained fragment keeps its fields across configuration changes instead of being
        // recreated.
        retainInstance = true
        setHasOptionsMenu(true)
        return retView
    }

    override fun onViewCreated(view : View?, savedInstanceState : Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // These lateinit fields must be assigned before setupRecyclerLayout, which reads all
        // three.
        mRecyclerView = view!!.findViewById(R.id.recycler_view) as RecyclerView
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout) as SwipeRefreshLayout
        mEmptyLinearLayout = view.findViewById(R.id.empty_layout) as LinearLayout

        setupRecyclerLayout()
    }

    private fun setupRecyclerLayout() {
        // The listener receives listFonts as the callback that loads the page for a given cursor.
        mScrollListener = LinearLayoutScrollListener(
                { cursor -> listFonts(cursor)  }
        )
        mRecyclerView.addOnScrollListener(mScrollListener)
        var linearLayoutManager = LinearLayoutManager(activity)
        mRecyclerView.layoutManager = linearLayoutManager
        mRecyclerView.addItemDecoration(DividerItemDecoration(activity, LinearLayoutManager.VERTICAL))
        // Picking a font sets the quote's font path under the cache folder named after the font,
        // e.g. a font named "Serif" maps to <cacheDir>/Serif/font.ttf. The view is then
        // invalidated so it redraws with that font.
        mFontAdapter = FontItemAdapter(activity as AppCompatActivity, false, { fontItem, isInDb ->
            var folder = File(activity.cacheDir, fontItem.name)
            quoteTextView!!.data.fontPath = File(folder.toString(), "font.ttf").toString()
            quoteTextView!!.invalidate()
        })
        // listFonts and pull-to-refresh both call notifyDataSetChanged, which reaches onChanged
        // here.
        mFontAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                super.onChanged()
                checkAdapterIsEmpty()
            }

            override fun onItemRangeRemoved(positionStart : Int, itemCount : Int) {
                super.onItemRangeRemoved(positionStart, itemCount)
                checkAdapterIsEmpty()
            }
        })
        mRecyclerView.adapter = mFontAdapter
        setupPullRefresh()
        // The empty default cursor requests the first page.
        listFonts()

    }

    fun listFonts(cursor : String = "") = async {
        // skip pages that are already loaded or being fetched
        if(mScrollListener.cursorLoadedOrLoading(cursor)) return@async

        // This block runs in the background, so UI changes go through uiThread.
        uiThread { mSwipeRefreshLayout.isRefreshing = true}
        val params = HashMap<String, Any>()
        params.put("cursor", cursor)
        val request = JSONRPC2Request("free_fonts", params, "req-001")
        val mJsonRPC2Session = (activity.application as SmsQuoteApplication).mJsonRPC2Session
        try {
            val response = mJsonRPC2Session.send(request)

            if(response != null) {

                val gson = Gson()
                // The response is re-serialised and parsed by Gson into the result type; a null
                // parse result throws here and is handled by the catch below.
                val json = gson.fromJson(response.toJSONObject().toJSONString(), FontItemJsonResult().javaClass)!!

                uiThread {
                    val adapter = mRecyclerView.adapter as FontItemAdapter
                    adapter.addItems(json.result)
                    mRecyclerView.adapter.notifyDataSetChanged()
                    mSwipeRefreshLayout.isRefreshing = false
                    // The last item's cursor becomes the next page's cursor. With three results,
                    // it comes from index 2, and a null cursor becomes "". An empty page leaves
                    // the cursor unchanged.
                    if (json.result.size > 0) {
                        mScrollListener.mCursor = json.result[json.result.size - 1].cursor ?: ""
                    }
                    // Clearing the flag allows the scroll listener to request further pages.
                    mScrollListener.mIsLoading = false
                }

            }
        } catch(e: Exception) {
            // Any failure in sending or parsing also stops the spinner and clears the loading
            // flag, so a later scroll or refresh can retry.
            Log.d("almond", "Error:" + e.message)
            uiThread {
                mSwipeRefreshLayout.isRefreshing = false
                mScrollListener.mIsLoading = false
            }
        }

    }

    protected fun setupPullRefresh() {
        mSwipeRefreshLayout.setOnRefreshListener {
            var adapter = mRecyclerView.adapter as FontItemAdapter
            // Items and scroll state are reset before listFonts(), so the refreshed first page
            // starts a new list.
            adapter.resetItems()
            adapter.notifyDataSetChanged()
            mScrollListener.reset()
            listFonts()
        }
        // The spinner alternates between the two listed colours.
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark, R.color.colorPrimary, R.color.colorPrimaryDark)
    }

}
