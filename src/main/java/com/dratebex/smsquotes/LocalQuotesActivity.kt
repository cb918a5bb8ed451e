/*
 * Lists saved quote images from two folders on disk, each folder newest first, with delete and
 * share buttons on every row. onCreate sets up the toolbar, hides or loads the ad depending on an
 * unlock preference, then setupRecyclerLayout wires the list, an empty-state observer and
 * pull-to-refresh before the first load. listQuotes fills the adapter's list from both folders,
 * notifies once and stops the refresh spinner. A pull clears the adapter and resets the scroll
 * listener before listing again, so rows are not duplicated.
 */
package com.dratebex.smsquotes

import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout

import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics
import com.dratebex.smsquotes.extensions.setupAds
import com.dratebex.smsquotes.extensions.shareImage
import com.dratebex.smsquotes.extensions.trackScreen
import com.dratebex.smsquotes.views.LinearLayoutScrollListener
import com.dratebex.smsquotes.views.PreviewImageView
import com.squareup.picasso.Picasso

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

import org.jetbrains.anko.act
import org.jetbrains.anko.alert
import org.jetbrains.anko.defaultSharedPreferences

class LocalQuotesActivity : AppCompatActivity() {

    lateinit var mSwipeRefreshLayout: SwipeRefreshLayout
    lateinit var mRecyclerView: RecyclerView
    lateinit var mImageAdapter: ImageItemAdapter
    lateinit var mScrollListener: LinearLayoutScrollListener
    lateinit var mEmptyLinearLayout: LinearLayout

    /**
     * Created on first access, which is the trackScreen call in onCreate.
     */
    val firebaseAnalytics: FirebaseAnalytics by lazy { FirebaseAnalytics.getInstance(act) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_local_quotes)

        val toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        toolbar.navigationIcon = ResourcesCompat.getDrawable(resources, R.drawable.ic_arrow_back_white,null)
        toolbar.title = "Saved Quotes"
        setTitle(toolbar.title)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)

        mRecyclerView = findViewById(R.id.recycler_view) as RecyclerView
        mSwipeRefreshLayout = findViewById(R.id.swipe_refresh_layout) as SwipeRefreshLayout
        mEmptyLinearLayout = findViewById(R.id.empty_layout) as LinearLayout

        firebaseAnalytics.trackScreen(TAG)

        // Only the key's presence is checked, so any stored value hides the ad view.
        if (defaultSharedPreferences.contains(SmsQuoteApplication.PREF_UNLOCKED_ALL)) {
            (findViewById(R.id.ad_view) as AdView).visibility = View.GONE
        } else {

            setupAds(findViewById(R.id.ad_view) as AdView)

        }

        setupRecyclerLayout()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        when (item!!.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    private fun setupRecyclerLayout() {
        // Kept in a field so that setupPullRefresh can reset it on each refresh.
        mScrollListener = LinearLayoutScrollListener {
        }

        mRecyclerView.addOnScrollListener(mScrollListener)

        val linearLayoutManager = LinearLayoutManager(this)

        mRecyclerView.layoutManager = linearLayoutManager

        mImageAdapter = ImageItemAdapter(this)

        // Registered before listQuotes runs, so the first notifyDataSetChanged already updates the
        // empty view. onChanged covers full reloads and onItemRangeRemoved covers single
        // deletions. addItem alone does not notify, so it does not reach this observer.
        mImageAdapter.registerAdapterDataObserver(object: RecyclerView.AdapterDataObserver() {

            override fun onChanged() {
                super.onChanged()

                checkAdapterIsEmpty()
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                super.onItemRangeRemoved(positionStart, itemCount)

                checkAdapterIsEmpty()
            }
        })

        mRecyclerView.adapter = mImageAdapter

        setupPullRefresh()

        listQuotes()
    }

    private fun checkAdapterIsEmpty() {
        if (mImageAdapter.itemCount == 0) {
            mEmptyLinearLayout.visibility = View.VISIBLE
        } else {
            mEmptyLinearLayout.visibility = View.GONE
        }
    }

    fun listQuotes() {
        // If the save folder exists, its "local" subfolder is listed. Otherwise the missing folder
        // is kept, and addLocalFile skips it.
        var folderFile = SmsQuoteApplication.saveFolder
        if (folderFile.exists()) {
            folderFile = File(folderFile.absolutePath, "local")
        }

        // Cache entries are added before the save-folder entries. Each folder is sorted on its
        // own, so the list is newest first only within each folder.
        addLocalFile(File(cacheDir, "saved"))
        addLocalFile(folderFile)

        mImageAdapter.notifyDataSetChanged()

        // Stops the spinner both after the first load and after a pull.
        mSwipeRefreshLayout.isRefreshing = false
    }

    private fun addLocalFile(folderFile: File) {
        if (folderFile.exists()) {
            // listFiles returns null when the path is not a directory or cannot be read; nothing
            // is added then.
            val files = folderFile.listFiles() ?: return

            // newest files first
            if (files.size > 1) {
                // Negating the timestamps sorts in descending order. For example, times 100 and
                // 200 become -100 and -200, so the file from 200 comes first.
                files.sortBy { -it.lastModified() }
            }

            for (item in files) {
                // Skips directories and any file whose full path contains ".nomedia" anywhere.
                if (item.isFile && !item.absolutePath.contains(".nomedia")) {
                    val date = Date(item.lastModified())

                    // A pattern with the day first, so a file changed on 5 March 2020 shows as
                    // 05/03/2020 in the default time zone.
                    val formatter = SimpleDateFormat("dd/MM/yyyy")

                    val dateFormatted = formatter.format(date)

                    val quoteImage = ImageQuote(fileName = item.absolutePath, created = dateFormatted)

                    mImageAdapter.addItem(quoteImage)
                }
            }
        }
    }

    fun setupPullRefresh() {
        mSwipeRefreshLayout.setOnRefreshListener {
            mImageAdapter.resetItems()
            mScrollListener.reset()
            listQuotes()
        }
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark,
                R.color.colorPrimary,

                R.color.colorPrimaryDark)
    }

    class ImageItemAdapter : RecyclerView.Adapter<ImageItemAdapter.ViewHolder> {

        /**
         * List order is display order. addItem, addItems and resetItems do not notify, so callers
         * must call notifyDataSetChanged afterwards.
         */
        val mData: MutableList<ImageQuote> = mutableListOf()

        lateinit var mActivity : AppCompatActivity

        constructor(activity: AppCompatActivity) : super() {
            mActivity = activity
        }

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder? {
            val view: View = LayoutInflater.from(parent?.context).inflate(R.layout.adapter_local_quotes, parent, false)

            return ViewHolder(view)
        }

        override fun getItemCount(): Int = mData.size

        /**
         * notifyItemRemoved reaches the observer's onItemRangeRemoved, which re-checks emptiness.
         * The range change rebinds the rows that shifted up.
         */
        fun removeAt(position: Int) {
            mData.removeAt(position)
            notifyItemRemoved(position)
            notifyItemRangeChanged(position, mData.size)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(mData[position])


        fun addItems(data: Array<ImageQuote>) { mData.addAll(data) }

        fun addItem(imageQuote: ImageQuote) { mData.add(imageQuote) }

        fun resetItems() { mData.clear() }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            fun bind(imageQuote: ImageQuote) {

                // Picasso loads the image file into the row's preview view.
                Picasso.with(mActivity).load(File(imageQuote.fileName)).into(itemView.findViewById(R.id.image_view) as PreviewImageView)

                (itemView.findViewById(R.id.delete_button) as ImageButton).setOnClickListener {
                    // The file is deleted only after the user confirms; Cancel does nothing.
                    mActivity.alert("Are you sure you want to delete this image", "Delete Image") {
                        negativeButton("Cancel") {}
                        positiveButton("Delete") {
                            File(imageQuote.fileName).delete()
                            // adapterPosition is read when the button is pressed, not when the row
                            // was bound, so it reflects earlier removals.
                            removeAt(adapterPosition)
                        }
                        }.show()

                }

                (itemView.findViewById(R.id.share_button) as ImageButton).setOnClickListener {
                    mActivity.shareImage(File(imageQuote.fileName))
                }
            }

        }
    }

    /**
     * Only fileName and created are set by this activity; the other fields keep their defaults.
     */
    data class ImageQuote(
            val id: String = "",
            val fileName: String? = "",
            val created: String? = "",
            val is_free: String? = "",
            val is_new: Boolean?= false
    )

    companion object {
        /**
         * Passed to trackScreen as the screen name.
         */
        val TAG: String = "LocalQuotesActivity"
    }
}
