/*
 * Shows the fonts stored in the local database as a list in which each font can be deleted, and
 * reloads the list on pull-to-refresh. onCreate sets up the toolbar and views, then
 * setupRecyclerLayout attaches FontItemAdapter, an observer that toggles the empty view and the
 * refresh handler before it calls listFonts. listFonts fills the adapter's mData from the database
 * and notifies the list. Loading only appends, so a refresh clears mData first. A delete tap
 * removes the database row, a cache folder named after the font and the list row, and the removal
 * notice runs the empty check again.
 */
package com.dratebex.smsquotes

import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatImageButton
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.google.firebase.analytics.FirebaseAnalytics
import com.dratebex.smsquotes.database.FontTable
import com.dratebex.smsquotes.database.smsQuoteDatabase
import com.dratebex.smsquotes.extensions.trackScreen
import com.dratebex.smsquotes.server.FontItem
import com.dratebex.smsquotes.views.LinearLayoutScrollListener
import com.squareup.picasso.Picasso

import java.io.File

import lib.monmonja.library.views.recycler.DividerItemDecoration

import org.jetbrains.anko.act
import org.jetbrains.anko.async
import org.jetbrains.anko.find
import org.jetbrains.anko.uiThread
import org.jetbrains.anko.db.RowParser
import org.jetbrains.anko.db.SqlOrderDirection
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select

class ManageFontsActivity : AppCompatActivity() {

    /**
     * Created on first use, which is the trackScreen call in onCreate. act is this activity.
     */
    val firebaseAnalytics by lazy {
        FirebaseAnalytics.getInstance(act)
    }


    companion object {
        /**
         * Sent as the screen name to analytics.
         */
        val TAG = "ManageFontsActivity"
    }

    /**
     * Every lateinit view and helper below is assigned in onCreate or setupRecyclerLayout. Reading
     * one earlier throws.
     */
    lateinit var mRecyclerView: RecyclerView
    lateinit var mSwipeRefreshLayout: SwipeRefreshLayout
    lateinit var mEmptyLinearLayout: LinearLayout
    lateinit var mFontAdapter: FontItemAdapter
    lateinit var mScrollListener: LinearLayoutScrollListener


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_fonts)

        firebaseAnalytics.trackScreen(TAG)
        val toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)

        toolbar.navigationIcon =ResourcesCompat.getDrawable(resources,R.drawable.ic_arrow_back_white,null)
        toolbar.title = "Manage Fonts"
        title = toolbar.title
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)


        mRecyclerView = findViewById(R.id.recycler_view) as RecyclerView
        mSwipeRefreshLayout = findViewById(R.id.swipe_refresh_layout) as SwipeRefreshLayout
        mEmptyLinearLayout = findViewById(R.id.empty_layout) as LinearLayout

        setupRecyclerLayout()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // item!! throws if the framework passes null. Only the toolbar's up arrow is handled here,
        // by closing the screen. Other items go to the superclass.
        when(item!!.itemId){
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Adapter listing the downloaded fonts
     */
    class FontItemAdapter(activity: AppCompatActivity) : RecyclerView.Adapter<FontItemAdapter.ViewHolder>() {
        val mData = mutableListOf<FontItem>()
        /**
         * Set once from the constructor argument. It is used for database access, for Picasso and
         * for the cache directory.
         */
        lateinit var mActivity: AppCompatActivity

        init {
            mActivity = activity
        }

        /**
         * Appends rows to mData without clearing it, newest FIELD_ID first, and does not notify
         * the list. Calling it twice without resetItems shows each font twice, so the refresh
         * handler clears the list before it reloads.
         */
        fun getDownloadedFonts() {
            mActivity.smsQuoteDatabase.use {
                select(FontTable.NAME.rep, FontTable.FIELD_ID.rep, FontTable.FONT_ID.rep, FontTable.FONT_NAME.rep, FontTable.PATH.rep, FontTable.PREVIEW.rep)
                        .orderBy(FontTable.FIELD_ID.rep,SqlOrderDirection.DESC)
                        .exec {
                            parseList(object : RowParser<FontItem> {
                                override fun parseRow(columns: Array<Any?>): FontItem {
                                    // Column indexes follow the select order after the table name:
                                    // FIELD_ID, FONT_ID, FONT_NAME, PATH, PREVIEW. PATH fills
                                    // font_path and PREVIEW fills preview_path. toString() turns a
                                    // null column into the text "null".
                                    return FontItem(id = columns[0].toString(), font_id = columns[1].toString(), name = columns[2].toString(), font_path = columns[3].toString(), preview_path = columns[4].toString())
                                }

                            }).forEach { this@FontItemAdapter.mData.add(it) }
                        }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder? {
            // attachToRoot is false because RecyclerView attaches the row itself. The parent is
            // still passed so the row's layout params are resolved.
            val view = LayoutInflater.from(parent?.context).inflate(R.layout.adapter_manage_font_item, parent, false)

            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return mData.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(mData[position])
        }

        /**
         * Like resetItems, this changes mData without notifying. Callers must call a notify method
         * for the list to redraw.
         */
        fun addItems(data: Array<FontItem>) {
            mData.addAll(data)
        }

        fun resetItems() {
            mData.clear()
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            fun bind(fontItem: FontItem) {

                with(fontItem) {
                    itemView.find<TextView>(R.id.name_text_view).text = fontItem.name
                    // The preview is loaded from the local file at preview_path. A row whose
                    // PREVIEW column was null has the path "null".
                    Picasso.with(mActivity).load(File(fontItem.preview_path)).into(itemView.find<ImageView>(R.id.image_view))

                    itemView.find<AppCompatImageButton>(R.id.delete_btn).setOnClickListener {
                        // A second tap while the row is being removed finds no position left.
                        if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                        mActivity.smsQuoteDatabase.use {
                            // Deletes by the row's FIELD_ID value, not by font_id.
                            delete(FontTable.NAME.rep,"${FontTable.FIELD_ID.rep}= ?", arrayOf(fontItem.id))
                        }
                        // The folder removed is the one in cacheDir named after the font, not the
                        // font_path stored in the row.
                        val folder = File(mActivity.cacheDir,fontItem.name)
                        if(folder.exists()){
                            folder.deleteRecursively()
                        }


                        // Removing from mData before notifying keeps getItemCount in step with the
                        // notice. adapterPosition does not change until the notice is processed.
                        // For example, tapping the middle of three rows removes index 1 and leaves
                        // two rows.
                        mData.removeAt(adapterPosition)
                        // Fires onItemRangeRemoved in the observer, which shows the empty view
                        // once the last row is gone.
                        notifyItemRemoved(adapterPosition)
                    }
                }
            }
        }

    }

    private fun setupRecyclerLayout() {
        // Setup Layout
        mScrollListener = LinearLayoutScrollListener { cursor: String ->
        }
        mRecyclerView.addOnScrollListener(mScrollListener)
        val linearLayoutManager = LinearLayoutManager(this)
        mRecyclerView.layoutManager = linearLayoutManager
        mRecyclerView.addItemDecoration(DividerItemDecoration(this, LinearLayoutManager.VERTICAL))

        mFontAdapter = FontItemAdapter(this)
        // notifyDataSetChanged reaches onChanged and notifyItemRemoved reaches onItemRangeRemoved.
        // These are the only two notices this screen sends, so the empty view is rechecked after
        // every list change.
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
        // Must be set before listFonts(), which reads and casts mRecyclerView.adapter.
        mRecyclerView.adapter = mFontAdapter

        setupPullRefresh()

        // Populate Data
        listFonts()
    }

    /**
     * RecyclerView Empty View Checker
     */
    private fun checkAdapterIsEmpty() {
        // An empty list shows the empty layout. Otherwise the layout is hidden with GONE so it
        // takes no space.
        if (mFontAdapter.itemCount == 0) {
            mEmptyLinearLayout.visibility = View.VISIBLE
        } else {
            mEmptyLinearLayout.visibility = View.GONE
        }
    }

    /**
     * Loads the downloaded fonts from the database on the main thread, where the list reads them
     */
    fun listFonts() = async {
        // This cast runs on the background thread, and the query itself is done inside uiThread.
        val adapter = mRecyclerView.adapter as FontItemAdapter


        uiThread {
            adapter.getDownloadedFonts()
            mRecyclerView.adapter.notifyDataSetChanged()
            // Stops the refresh spinner started by a pull.
            mSwipeRefreshLayout.isRefreshing = false
        }
    }

    protected fun setupPullRefresh() {
        mSwipeRefreshLayout.setOnRefreshListener {
            (mRecyclerView.adapter as FontItemAdapter).resetItems()
            mRecyclerView.adapter.notifyDataSetChanged()
            mScrollListener.reset()
            listFonts()
        }
        // Four colours alternate through the spinner's animation cycle.
        mSwipeRefreshLayout.setColorSchemeResources(
                R.color.colorPrimary, R.color.colorPrimaryDark,
                R.color.colorPrimary, R.color.colorPrimaryDark
        )
    }
}
