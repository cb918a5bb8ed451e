package com.dratebex.smsquotes.views

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import lib.monmonja.library.views.recycler.StaggeredGridLayoutScrollListener

/**
 * The paging scroll listener for lists laid out by a LinearLayoutManager.
 */
class LinearLayoutScrollListener(loadMore: (String) -> Unit) : StaggeredGridLayoutScrollListener(loadMore) {
    override fun lastVisibleItemPosition(layoutManager: RecyclerView.LayoutManager): Int =
            (layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
}
