/*
 * Lets the user pick a quote for the movable text view on the host activity's screen. It first
 * shows a paged list of tags, with a "Recent" entry on top, and then a paged list of quotes for
 * the tag that was tapped. Pages are fetched with JSON-RPC calls on a background thread and
 * applied on the UI thread. Each switch between the two lists replaces the adapter, the
 * swipe-refresh handler and the scroll listener, which holds that list's cursor and loading state.
 * Tapping a quote shows it at once. Cancel restores the quote saved when the view was created, and
 * OK keeps the current one.
 */
package com.dratebex.smsquotes.fragment

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import com.google.gson.Gson
import com.dratebex.smsquotes.MainActivity
import com.dratebex.smsquotes.R
import com.dratebex.smsquotes.SmsQuoteApplication
import com.dratebex.smsquotes.extensions.trackScreen
import com.dratebex.smsquotes.server.QuoteTag
import com.dratebex.smsquotes.server.QuoteTagAdapter
import com.dratebex.smsquotes.server.QuoteTagJsonResult
import com.dratebex.smsquotes.server.TextQuoteAdapter
import com.dratebex.smsquotes.server.TextQuoteJsonResult
import com.dratebex.smsquotes.views.ColorSelectorView
import com.dratebex.smsquotes.views.CommonDialogFragment
import com.dratebex.smsquotes.views.LinearLayoutScrollListener
import com.dratebex.smsquotes.views.MovableTextView
import com.dratebex.smsquotes.views.QuoteFrameLayout
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response
import org.jetbrains.anko.async
import org.jetbrains.anko.defaultSharedPreferences
import org.jetbrains.anko.onClick
import org.jetbrains.anko.uiThread
import java.util.HashMap
import java.util.concurrent.Future

class SelectQuoteDialogFragment: CommonDialogFragment() {

    override var layoutResId: Int = R.layout.dialog_fragment_select_quote

    lateinit var mColorSelectorView: ColorSelectorView

    lateinit var alphaSizeSeekBar: SeekBar

    lateinit var alphaSizeValueTxt: TextView

    lateinit var mSwipeRefreshLayout: SwipeRefreshLayout

    lateinit var mRecyclerView: RecyclerView

    /**
     * Looked up in the activity's layout, not the dialog's, on first access and then cached. It is
     * first read in onViewCreated, when the fragment is attached to its activity.
     */
    val quoteTextView: MovableTextView by lazy {
        val layoutMain = activity.findViewById(R.id.quoteFrameLayout) as QuoteFrameLayout
        layoutMain.findViewById(R.id.quoteTextView) as MovableTextView
    }

    /**
     * The quote text from before any selection in this dialog, written back by the cancel button.
     */
    var originalQuote = ""

    /**
     * Null until returnToCategorySelection first runs. The fetch methods compare its identity with
     * the listener they captured to drop responses for a list that has since been replaced.
     */
    var mScrollListener: LinearLayoutScrollListener? = null

    lateinit var categorySelectionBtn: Button

    companion object {
        val TAG = "SelectQuoteDialogFragment"
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbarLabel = view!!.findViewById(R.id.top_label) as TextView
        toolbarLabel.text = "Select Quote"

        (activity as MainActivity).firebaseAnalytics.trackScreen(TAG)

        // Saved before setupRecyclerView starts loading, so cancel can undo every quote tapped
        // later.
        originalQuote = quoteTextView.data.quote

        categorySelectionBtn = view.findViewById(R.id.category_selection_btn) as Button
        // Switches from a quote list back to the tag list. The button is hidden while the tag list
        // is shown.
        categorySelectionBtn.onClick {
            returnToCategorySelection()
        }

        setupRecyclerView(view)

        (view.findViewById(R.id.cancel_btn) as ImageButton).setOnClickListener {
            // The data is changed in place, so invalidate is needed for the view to redraw the
            // restored text.
            quoteTextView.data.quote = originalQuote
            quoteTextView.invalidate()
            dismiss()
            (activity as MainActivity).showToolbar()
        }

        (view.findViewById(R.id.ok_btn) as ImageButton).setOnClickListener {
            // Nothing to restore: each tapped quote has already been written into the text view.
            dismiss()
            (activity as MainActivity).showToolbar()
        }
    }

    fun setupRecyclerView(view: View) {
        mRecyclerView = view.findViewById(R.id.recycler_view) as RecyclerView
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout) as SwipeRefreshLayout
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark,
                R.color.colorPrimary, R.color.colorPrimaryDark)

        mRecyclerView.layoutManager = LinearLayoutManager(context)
        mRecyclerView.setHasFixedSize(true)

        // The dialog always opens on the tag list. The lateinit list views assigned above must
        // exist before this call.
        returnToCategorySelection()
    }

    fun returnToCategorySelection() {
        if (mScrollListener != null)  {
            // Detaches the previous list's listener so its scroll callbacks stop asking for pages
            // of a list that is no longer shown.
            mRecyclerView.removeOnScrollListener(mScrollListener)
        }
        // The listener passes the next cursor to refreshCategory as the user scrolls.
        mScrollListener = LinearLayoutScrollListener({refreshCategory(it)})
        mRecyclerView.addOnScrollListener(mScrollListener)

        categorySelectionBtn.visibility = View.GONE
        // Tapping any tag, including the "Recent" entry, opens that tag's quote list by name.
        mRecyclerView.adapter = QuoteTagAdapter(activity as AppCompatActivity, {loadTextQuote(it.name.toString())})
        // Pull-to-refresh empties the list, resets the paging state, puts "Recent" back on top and
        // fetches the first page again.
        mSwipeRefreshLayout.setOnRefreshListener {
            (mRecyclerView.adapter as QuoteTagAdapter).resetItems()
            mScrollListener!!.reset()
            (mRecyclerView.adapter as QuoteTagAdapter).addItems(arrayOf(QuoteTag(name = "Recent")))
            mRecyclerView.adapter.notifyDataSetChanged()
            refreshCategory()
        }
        (mRecyclerView.adapter as QuoteTagAdapter).resetItems()
        // Reset before the first fetch so that the empty first-page cursor is not already marked
        // as loaded or loading.
        mScrollListener!!.reset()
        (mRecyclerView.adapter as QuoteTagAdapter).addItems(arrayOf(QuoteTag(name = "Recent")))
        refreshCategory()
    }

    fun loadTextQuote(category: String) {
        // No null check here: this method is only reached from a tag tap, after
        // returnToCategorySelection has set a listener.
        mRecyclerView.removeOnScrollListener(mScrollListener)
        mScrollListener = LinearLayoutScrollListener({refreshQuote(category, it)})
        mRecyclerView.addOnScrollListener(mScrollListener)

        categorySelectionBtn.visibility = View.VISIBLE
        // Tapping a quote writes it into the text view right away as a preview. OK or cancel then
        // keeps or undoes it.
        mRecyclerView.adapter = TextQuoteAdapter(activity as AppCompatActivity, {
            quoteTextView.data.quote = it.quote.toString()
            quoteTextView.invalidate()
        })
        // Same refresh steps as the tag list, but with no "Recent" row, since quote lists have no
        // fixed first item.
        mSwipeRefreshLayout.setOnRefreshListener {
            (mRecyclerView.adapter as TextQuoteAdapter).resetItems()
            mRecyclerView.adapter.notifyDataSetChanged()
            mScrollListener!!.reset()
            refreshQuote(category)
        }
        (mRecyclerView.adapter as TextQuoteAdapter).resetItems()
        mScrollListener!!.reset()
        refreshQuote(category)
    }

    /**
     * An empty cursor asks for the first page. When the captured listener reports the cursor as
     * already loaded or loading, nothing is sent and the returned future finishes with no effect.
     */
    private fun refreshCategory(cursor: String = ""): Future<Unit> {
        // A page that arrives after the list was switched to another belongs to no shown list.
        val listener = mScrollListener
        return async {
            if (!listener!!.cursorLoadedOrLoading(cursor)) {
                uiThread {
                    mSwipeRefreshLayout.isRefreshing = true
                }

                val params = HashMap<String, Any>()
                params.put("cursor", cursor)
                // Calls "list_tags" with only the cursor as a parameter.
                val request = JSONRPC2Request("list_tags", params, "req-001")

                val session = (activity.application as SmsQuoteApplication).mJsonRPC2Session
                try {
                    // Blocks this background thread until the server replies. The session is
                    // shared through the application object.
                    val response: JSONRPC2Response? = session.send(request)
                    response?.let {
                        val gson = Gson()
                        // The response is turned back into a JSON string so Gson can map it onto
                        // QuoteTagJsonResult.
                        val tagResult: QuoteTagJsonResult = gson.fromJson(it.toJSONObject().toJSONString(), QuoteTagJsonResult().javaClass)
                        uiThread {
                            if (listener !== mScrollListener) return@uiThread
                            (mRecyclerView.adapter as QuoteTagAdapter).addItems(tagResult.result)
                            mRecyclerView.adapter.notifyDataSetChanged()
                            mSwipeRefreshLayout.isRefreshing = false
                            if (tagResult.result.isNotEmpty())
                                // The last item's cursor becomes the next page's cursor. For
                                // example, if a page ends with a tag whose cursor is "c3", the
                                // next scroll passes "c3". A null cursor is stored as an empty
                                // string.
                                mScrollListener!!.mCursor = tagResult.result[tagResult.result.size - 1].cursor ?: ""
                            // A thrown exception clears the spinner and loading flag in the catch
                            // below.
                            mScrollListener!!.mIsLoading = false
                        }
                    }
                } catch (e: Exception) {
                    // Catches failures from both the network call and the Gson parsing.
                    Log.d("almond", "Error:" + e.message)
                    uiThread {
                        if (listener !== mScrollListener) return@uiThread
                        mSwipeRefreshLayout.isRefreshing = false
                        mScrollListener!!.mIsLoading = false
                    }
                }
            }
        }
    }

    /**
     * Builds the "list_quote" request from the preferences. For example, category "Love" with both
     * languages on sends cursor, tags ["Love"] and languages ["en_US","tl"]. "Recent" sends no
     * tags filter.
     */
    private fun refreshQuote(category: String, cursor: String = ""): Future<Unit> {
        val listener = mScrollListener
        return async {
            if (!listener!!.cursorLoadedOrLoading(cursor)) {
                uiThread {
                    mSwipeRefreshLayout.isRefreshing = true
                }
                val params = HashMap<String, Any>()
                params.put("cursor", cursor)
                if (category != "Recent") {
                    params += Pair("tags", arrayOf(category))
                }
                val languageParam = mutableListOf<String>()
                // English defaults to on and Tagalog to off. When both are off, no "languages" key
                // is sent at all.
                if (activity.defaultSharedPreferences.getBoolean(SmsQuoteApplication.PREF_LANG_ENGLISH, true)) {
                    languageParam += "en_US"
                }
                if (activity.defaultSharedPreferences.getBoolean(SmsQuoteApplication.PREF_LANG_TAGALOG, false)) {
                    languageParam += "tl"
                }
                if (languageParam.isNotEmpty())
                    params += Pair("languages", languageParam)
                val request = JSONRPC2Request("list_quote", params, "req-001")

                val session = (activity.application as SmsQuoteApplication).mJsonRPC2Session
                try {
                    val response: JSONRPC2Response? = session.send(request)
                    response?.let {
                        val gson = Gson()
                        val quoteResult: TextQuoteJsonResult = gson.fromJson(it.toJSONObject().toJSONString(), TextQuoteJsonResult().javaClass)
                        uiThread {
                            // Drops a page whose list was replaced while the request was in
                            // flight, so it is not added to the wrong adapter.
                            if (listener !== mScrollListener) return@uiThread
                            (mRecyclerView.adapter as TextQuoteAdapter).addItems(quoteResult.result)
                            mRecyclerView.adapter.notifyDataSetChanged()
                            mSwipeRefreshLayout.isRefreshing = false
                            if (quoteResult.result.isNotEmpty())
                                // Stores the next-page cursor taken from the last quote in the
                                // same way as for tags.
                                mScrollListener!!.mCursor = quoteResult.result[quoteResult.result.size - 1].cursor ?: ""
                            mScrollListener!!.mIsLoading = false
                        }
                    }
                } catch (e: Exception) {
                    Log.d("almond", "Error:" + e.message)
                    uiThread {
                        if (listener !== mScrollListener) return@uiThread
                        mSwipeRefreshLayout.isRefreshing = false
                        // Clears the loading flag so a later scroll can try the same cursor again.
                        mScrollListener!!.mIsLoading = false
                    }
                }
            }
        }
    }
}
