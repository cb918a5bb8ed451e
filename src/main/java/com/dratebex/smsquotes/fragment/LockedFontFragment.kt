/*
 * Shows a paged list of locked fonts fetched over JSON-RPC and previews a tapped font on the
 * movable quote text view. The view comes from the superclass or is inflated here; onViewCreated
 * then finds the list, refresh spinner and empty placeholder, and only after that calls
 * setupRecyclerLayout, which uses all three. listFonts sends the "locked_fonts" request on a
 * background thread, appends the results on the UI thread and stores the last item's cursor on the
 * scroll listener, whose callback passes a cursor back into listFonts. Pull to refresh clears the
 * adapter and the listener, then reloads from an empty cursor.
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

import java.io.File
import java.util.HashMap
import java.util.concurrent.Future

import lib.monmonja.library.views.recycler.DividerItemDecoration

import org.jetbrains.anko.async
import org.jetbrains.anko.uiThread

class LockedFontFragment : FragmentWithMovableTextView() {
    lateinit var mRecyclerView: RecyclerView
    lateinit var mEmptyLinearLayout: LinearLayout
    lateinit var mSwipeRefreshLayout : SwipeRefreshLayout
    lateinit var mFontAdapter : FontItemAdapter
    lateinit var mScrollListener : LinearLayoutScrollListener
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The superclass view is reused when it exists; only a null result leads to inflating
        // fragment_paid_font, and the inflater is asserted non-null only on that path.
        var contentView = super.onCreateView(inflater, container, savedInstanceState)
        if(contentView == null) {
            contentView = inflater!!.inflate(R.layout.fragment_paid_font, container, false)
        }

        // retainInstance keeps this fragment instance, with its lateinit fields, across
        // configuration changes.
        retainInstance = true
        setHasOptionsMenu(true)

        return contentView
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The view is asserted non-null, and each cast throws if its id resolves to another widget
        // type.
        mRecyclerView = view!!.findViewById(R.id.recycler_view) as RecyclerView
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout) as SwipeRefreshLayout
        mEmptyLinearLayout = view.findViewById(R.id.empty_layout) as LinearLayout
        setupRecyclerLayout()
    }

    private fun setupRecyclerLayout() {
        // The listener is created before the first listFonts call because listFonts reads it at
        // once.
        mScrollListener = LinearLayoutScrollListener { cursor -> listFonts(cursor)}
        mRecyclerView.addOnScrollListener(mScrollListener)
        val linearLayoutManager = LinearLayoutManager(activity)
        mRecyclerView.layoutManager = linearLayoutManager

        mRecyclerView.addItemDecoration(DividerItemDecoration(activity, LinearLayoutManager.VERTICAL))
        // The click callback builds cacheDir/<font name>/font.ttf, so a font named Serif gives
        // cacheDir/Serif/font.ttf. It sets that path on the quote view and redraws; the present
        // flag is not read.
        mFontAdapter = FontItemAdapter((activity as AppCompatActivity),true, { fontItem, present ->
            var folder = File(activity.cacheDir, fontItem.name)
            quoteTextView!!.data.fontPath = (File(folder.toString(), "font.ttf").toString())
            quoteTextView!!.invalidate()
        })

        // listFonts and the refresh path both call notifyDataSetChanged, which reaches onChanged,
        // so the placeholder is rechecked after each load or reset.
        mFontAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                super.onChanged()
                checkAdapterIsEmpty()
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                super.onItemRangeRemoved(positionStart, itemCount)
                checkAdapterIsEmpty()
            }
        })

        mRecyclerView.adapter = mFontAdapter

        setupPullRefresh()
        listFonts()
    }

    private fun checkAdapterIsEmpty () {
        if (mFontAdapter.itemCount == 0) {
            mEmptyLinearLayout.visibility = View.VISIBLE
        } else {
            mEmptyLinearLayout.visibility = View.GONE
        }
    }

    /**
     * The default empty cursor requests the first page; async runs the block off the UI thread and
     * returns its Future.
     */
    fun listFonts(cursor: String = "") : Future<Unit> {
        return async() {
            // When the listener reports this cursor as loaded or loading, the whole request is
            // skipped.
            if (!mScrollListener.cursorLoadedOrLoading(cursor)) {
                uiThread {
                    mSwipeRefreshLayout.isRefreshing = true
                }

                val params = HashMap<String,Any>()
                params.put("cursor",cursor)
                // Every request carries the same id.
                val request = JSONRPC2Request("locked_fonts", params,"req-001")
                var mJsonRPC2Session = (activity.application as SmsQuoteApplication).mJsonRPC2Session
                try {
                    val response  = mJsonRPC2Session.send(request)
                    if (response  != null) {
                        // The response is serialized back to a JSON string and parsed by Gson into
                        // FontItemJsonResult, whose result list holds the fonts.
                        val fontResult = Gson().fromJson(response.toJSONObject().toJSONString(),
                                FontItemJsonResult().javaClass)
                        uiThread {

                            (mRecyclerView.adapter as FontItemAdapter).addItems(fontResult.result)
                            mRecyclerView.adapter.notifyDataSetChanged()
                            mSwipeRefreshLayout.isRefreshing = false

                            // The next page's cursor is the last item's cursor, or empty if that
                            // is null; an empty page keeps the previous cursor.
                            if (fontResult.result.size > 0) {
                                mScrollListener.mCursor = fontResult.result[fontResult.result.size - 1].cursor ?: ""
                            }

                            // The loading flag is cleared on the UI thread, after a response has
                            // been handled or a request has failed.
                            mScrollListener.mIsLoading = false

                        }
                    }
                } catch (e :Exception){
                    // Any exception, including a parse failure, stops the spinner and clears the
                    // loading flag, as the success path does.
                    Log.d("almond","Error:" + e.message)
                    uiThread {
                        mSwipeRefreshLayout.isRefreshing = false
                        mScrollListener.mIsLoading = false
                    }
                }
            }

        }
    }
    protected fun setupPullRefresh() {
        mSwipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                (mRecyclerView.adapter as FontItemAdapter).resetItems()
                mRecyclerView.adapter.notifyDataSetChanged()
                mScrollListener.reset()
                listFonts()
            }
        })
        // The spinner cycles through four colors, alternating primary and primary dark.
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                R.color.colorPrimaryDark,
                R.color.colorPrimary,
                R.color.colorPrimaryDark)
    }
}
