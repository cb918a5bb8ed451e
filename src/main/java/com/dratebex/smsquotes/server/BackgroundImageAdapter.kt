/*
 * Shows background thumbnails and, on a tap, downloads the full image into the app cache before
 * passing the item to the callback. Each bind loads the thumbnail through Picasso at half the
 * screen width. While the item's id is in mDownloadingIds, the row is disabled and shows a
 * spinner. A tap either starts the download or, when locked backgrounds are checked and no unlock
 * preference is stored, starts a purchase through MainActivity's bp. downloadImage works off the
 * main thread, and it always clears the id and redraws the rows on the UI thread.
 */
package com.dratebex.smsquotes.server

import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar

import com.dratebex.smsquotes.MainActivity
import com.dratebex.smsquotes.R
import com.dratebex.smsquotes.SmsQuoteApplication
import com.dratebex.smsquotes.extensions.downloadFromWebToCache
import com.squareup.picasso.Picasso

import java.io.File

import lib.monmonja.library.views.data.BaseAdapter

import org.jetbrains.anko.async
import org.jetbrains.anko.defaultSharedPreferences
import org.jetbrains.anko.uiThread

class BackgroundImageAdapter(
        activity: AppCompatActivity,
        checkLockedBackgrounds: Boolean,
        itemClick: (BackgroundImageItem) -> Unit) : BaseAdapter<BackgroundImageItem, BackgroundImageAdapter.ViewHolder>() {

    lateinit var mActivity: AppCompatActivity
    // Half the screen width, used as the thumbnail size
    var mMidWidth: Int
    var mCheckLockedBackgrounds: Boolean
    lateinit var mItemClick: (BackgroundImageItem) -> Unit
    // Images whose download runs, so a recycled row shows the state of the image it now holds.
    val mDownloadingIds = mutableSetOf<String>()

    init {
        mActivity = activity
        // Integer division, so a 1080 or 1081 pixel wide screen gives 540, and each thumbnail fits
        // inside a 540 by 540 box.
        mMidWidth = mActivity.resources.displayMetrics.widthPixels / 2
        mCheckLockedBackgrounds = checkLockedBackgrounds
        mItemClick = itemClick
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder? {
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.adapter_background_image, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(mData[position])
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(item: BackgroundImageItem) {
            with(item) {
                Picasso
                        .with(mActivity)
                        .load(item.thumb.toString())
                        .resize(mMidWidth, mMidWidth)
                        .centerInside()
                        .into(itemView.findViewById<ImageView>(R.id.image_view))
                // Both the enabled state and the spinner are set on every bind, so values left by
                // a previous item never linger on a reused row.
                val isDownloading = mDownloadingIds.contains(id)
                itemView.rootView.isEnabled = !isDownloading
                itemView.findViewById<ProgressBar>(R.id.progress_bar).visibility = if (isDownloading) View.VISIBLE else View.GONE
                itemView.rootView.setOnClickListener {
                    // Only the presence of either unlock key is checked, and its stored value is
                    // not read.
                    if (mCheckLockedBackgrounds) {
                        // Locked backgrounds need a purchase unless already unlocked
                        if (mActivity.defaultSharedPreferences.contains(SmsQuoteApplication.PREF_UNLOCKED_BACKGROUND)
                                || mActivity.defaultSharedPreferences.contains(SmsQuoteApplication.PREF_UNLOCKED_ALL)) {
                            // The row is disabled and the spinner shown at once rather than on the
                            // next bind, so a second tap cannot start a second download.
                            it.isEnabled = false
                            itemView.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
                            mDownloadingIds.add(id)
                            downloadImage(this)
                        } else {
                            (mActivity as MainActivity).bp.purchase(mActivity, SmsQuoteApplication.IN_APP_UNLOCKED_BACKGROUND)
                        }
                    } else {
                        // The same steps as the unlocked branch, for when locked backgrounds are
                        // not checked.
                        it.isEnabled = false
                        itemView.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
                        mDownloadingIds.add(id)
                        downloadImage(this)
                    }

                }
            }
        }
    }

    /**
     * mDownloadingIds is changed only on the UI thread, from the click listener and from uiThread
     * blocks, never from this background block.
     */
    private fun downloadImage(item: BackgroundImageItem) = async {
        try {
            val folder = File(mActivity.cacheDir, "background-image")
            if (!folder.exists()) {
                folder.mkdir()
            }
            // For example, an item with id 42 is saved as background-image/42.jpeg in the cache
            // folder.
            mActivity.downloadFromWebToCache(item.url.toString(), "${item.id}.jpeg", folder)
            // This is reached only if the download returned without throwing, so the callback runs
            // only after a finished download.
            uiThread {
                mItemClick(item)
            }
        } finally {
            // Done or failed, the row can be tapped again.
            uiThread {
                mDownloadingIds.remove(item.id)
                // Rebinds every row, since the adapter does not track which position holds the
                // finished id.
                notifyDataSetChanged()
            }
        }
    }

}
