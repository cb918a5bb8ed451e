package lib.monmonja.library.views.recycler

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager

/**
 * Asks loadMore for the page after mCursor when the list nears its last item and nothing is
 * loading. Each cursor is requested once until reset().
 */
open class StaggeredGridLayoutScrollListener(val loadMore: (String) -> Unit) : RecyclerView.OnScrollListener() {
    var mCursor: String = ""
    var mIsLoading: Boolean = false
    private val mRequestedCursors = mutableSetOf<String>()

    /**
     * True when this cursor was already requested or a request is in flight; otherwise the cursor
     * is recorded and loading starts.
     */
    @Synchronized
    fun cursorLoadedOrLoading(cursor: String): Boolean {
        if (mIsLoading || !mRequestedCursors.add(cursor)) {
            return true
        }
        mIsLoading = true
        return false
    }

    @Synchronized
    fun reset() {
        mRequestedCursors.clear()
        mCursor = ""
        mIsLoading = false
    }

    open fun lastVisibleItemPosition(layoutManager: RecyclerView.LayoutManager): Int =
            (layoutManager as StaggeredGridLayoutManager).findLastVisibleItemPositions(null).max()

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val layoutManager = recyclerView.layoutManager
        if (!mIsLoading && lastVisibleItemPosition(layoutManager) + VISIBLE_THRESHOLD >= layoutManager.itemCount) {
            loadMore(mCursor)
        }
    }

    companion object {
        const val VISIBLE_THRESHOLD = 2
    }
}
