/*
 * Lists the fonts already downloaded into the app cache as a vertical list with dividers and
 * pull-to-refresh, and applies a tapped font to the movable quote text view from the base
 * fragment. onViewCreated looks up the views and then wires the list, the adapter, the refresh
 * handler and the first load, in that order. listFonts reloads the adapter on the UI thread and
 * stops the spinner. An adapter observer shows or hides the empty-state layout as rows change.
 */
package com.dratebex.smsquotes.fragment

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.dratebex.smsquotes.R
import com.dratebex.smsquotes.extensions.FragmentWithMovableTextView
import com.dratebex.smsquotes.server.FontItemAdapter
import com.dratebex.smsquotes.views.LinearLayoutScrollListener

import java.io.File

import lib.monmonja.library.views.recycler.DividerItemDecoration

import org.jetbrains.anko.async
import org.jetbrains.anko.uiThread

open class DownloadedFontFragment : FragmentWithMovableTextView() {

    lateinit var mRecyclerView: RecyclerView
    lateinit var mSwipeRefreshLayout: SwipeRefreshLayout
    lateinit var mScrollListener: LinearLayoutScrollListener
    lateinit var mEmptyLinearLayout: LinearLayout
    lateinit var mFontAdapter: FontItemAdapter

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A view built by the base class is kept, and this fragment's own layout is inflated only
        // when the base class returns null.
        var view = super.onCreateView(inflater, container, savedInstanceState)
        if (view == null)
            view = inflater!!.inflate(R.layout.fragment_downloaded_font, container, false)
        // Keeps the fragment instance when the activity is recreated; the views are still looked
        // up again in onViewCreated.
        retainInstance = true
        setHasOptionsMenu(true)
        return view
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // All three lookups must come before setupRecyclerLayout, which reads these lateinit
        // fields; reading one before it is set throws.
        mRecyclerView = view!!.findViewById(R.id.recycler_view) as RecyclerView
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout) as SwipeRefreshLayout
        mEmptyLinearLayout = view.findViewById(R.id.empty_layout) as LinearLayout

        setupRecyclerLayout()
    }


    private fun setupRecyclerLayout() {
        //Setup Scroll Listener
        mScrollListener = LinearLayoutScrollListener({cursor: String -> })

        mRecyclerView.addOnScrollListener(mScrollListener)
        val linearLayoutManager = LinearLayoutManager(activity)
        mRecyclerView.layoutManager = linearLayoutManager
        mRecyclerView.addItemDecoration(DividerItemDecoration(activity, LinearLayoutManager.VERTICAL))
        // On a tap, the font path is built as cacheDir/<item name>/font.ttf (an item named Serif
        // gives cacheDir/Serif/font.ttf), set on the quote view's data, and the view is
        // invalidated so it redraws with that font.
        mFontAdapter = FontItemAdapter(activity as AppCompatActivity, false, { item, status ->
            val folder = File(activity.cacheDir, item.name)
            quoteTextView!!.data.fontPath = File(folder.toString(), "font.ttf").toString()
            quoteTextView!!.invalidate()
        })
        // Only full-change and removal notifications update the empty state; other notifications,
        // such as inserts, leave it unchanged.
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
        // Must run after the adapter is set, because both the refresh listener and listFonts()
        // cast mRecyclerView.adapter.
        setupPullRefresh()
        listFonts()
    }

    private fun checkAdapterIsEmpty() {
        // With zero items the empty layout shows; any other count hides it with GONE so it takes
        // no space.
        if (mFontAdapter.itemCount == 0) {
            mEmptyLinearLayout.visibility = LinearLayout.VISIBLE
        } else {
            mEmptyLinearLayout.visibility = LinearLayout.GONE
        }
    }

    /**
     * Loading the fonts into the adapter, its refresh and stopping the spinner run on the UI
     * thread, where the list reads the rows.
     */
    fun listFonts() = async {
        // The async block only hands the work to the UI thread, so the loading itself does not run
        // in the background.
        uiThread {
            (mRecyclerView.adapter as FontItemAdapter).getDownloadedFonts(true)
            mRecyclerView.adapter.notifyDataSetChanged()
            mSwipeRefreshLayout.isRefreshing = false
        }
    }

    protected fun setupPullRefresh() {
        // A refresh clears the rows and notifies the list first so stale fonts disappear, then
        // resets the scroll listener before reloading.
        mSwipeRefreshLayout.setOnRefreshListener {
            val adapter = mRecyclerView.adapter as FontItemAdapter
            adapter.resetItems()
            adapter.notifyDataSetChanged()
            mScrollListener.reset()
            listFonts()
        }
        // The spinner cycles through these four colours in order.
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark,
                R.color.colorPrimary, R.color.colorPrimaryDark)
    }
}
