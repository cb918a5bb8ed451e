/*
 * Shows font items in a RecyclerView and downloads the fonts the user picks into the app cache.
 * Rows whose font id is in the font database table show as downloaded, and the other rows offer a
 * download button, which may first start an in-app purchase. A download runs in the background,
 * saves the font, preview and license files, and inserts a database row. Then, on the UI thread,
 * it reloads the ids, redraws the list and sends a fontsChangedAction on the activity's bus. Each
 * adapter subscribes to that bus when it is created, so each one reloads its ids after any adapter
 * finishes a download.
 */
package com.dratebex.smsquotes.server

import android.content.ContentValues
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatImageButton
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.dratebex.smsquotes.MainActivity
import com.dratebex.smsquotes.R
import com.dratebex.smsquotes.SmsQuoteApplication
import com.dratebex.smsquotes.database.FontTable
import com.dratebex.smsquotes.database.smsQuoteDatabase
import com.dratebex.smsquotes.extensions.busObserverable
import com.dratebex.smsquotes.extensions.busSend
import com.dratebex.smsquotes.extensions.downloadFromWebToCache
import com.squareup.picasso.Picasso
import org.jetbrains.anko.async
import org.jetbrains.anko.defaultSharedPreferences
import org.jetbrains.anko.uiThread
import org.jetbrains.anko.db.RowParser
import org.jetbrains.anko.db.SqlOrderDirection
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import rx.functions.Action1
import java.io.File

class FontItemAdapter(activity: AppCompatActivity, checkLockedFonts : Boolean, itemClick: (FontItem,Boolean) -> Unit) : RecyclerView.Adapter<FontItemAdapter.ViewHolder>() {
    var mActivity: AppCompatActivity = activity
    /**
     * When true, the download button checks the unlock preferences first and starts a purchase if
     * neither key is present.
     */
    var mCheckLockedFonts : Boolean = checkLockedFonts
    /**
     * Called on a row click, but only for downloaded fonts, so its Boolean argument is then always
     * true.
     */
    var mItemClick: (FontItem,Boolean) -> Unit = itemClick
    /**
     * Rows shown by the list, filled by addItems or by getDownloadedFonts(true).
     */
    val mData = mutableListOf<FontItem>()
    /**
     * Flag from the last getDownloadedFonts call, which is passed on in the action sent after a
     * download.
     */
    var mAddToData = false
    /**
     * Ids of the fonts in the database, which bind uses to choose between the downloaded layout
     * and the download layout.
     */
    var mFontIds: ArrayList<String> = arrayListOf()
    // Fonts whose download runs, so a recycled row shows the state of the font it now holds.
    val mDownloadingIds = mutableSetOf<String?>()

    init {
        getDownloadedFonts()
        // reload the downloaded fonts whenever any adapter reports a change
        mActivity.busObserverable()
                .subscribe(fontsChangedAction(false))
    }
    /**
     * Rebuilds mFontIds from the font table, newest row first by FIELD_ID. With addToData true,
     * the same rows are also appended to mData after whatever it already holds, because mData is
     * not cleared here. Runs synchronously on the calling thread and does not notify the view.
     */
    fun getDownloadedFonts(addToData : Boolean = false){
        mAddToData = addToData
        mFontIds = arrayListOf()
        mActivity.smsQuoteDatabase.use {
            select(FontTable.NAME.rep, FontTable.FONT_ID.rep, FontTable.FONT_NAME.rep,FontTable.PATH.rep,FontTable.PREVIEW.rep)
                    .orderBy(FontTable.FIELD_ID.rep, SqlOrderDirection.DESC)
                    .exec {
                        val fonts = parseList(object : RowParser<FontItem> {
                            override fun parseRow(columns: Array<Any?>): FontItem {
                                // Column order follows the select list: font id, name, path,
                                // preview.
                                val fontId = columns[0].toString()
                                val fontName = columns[1].toString()
                                val fontPath = columns[2].toString()
                                val previewPath = columns[3].toString()
                                return FontItem(font_id = fontId, name = fontName, preview_path = previewPath, font_path = fontPath)
                            }
                        })
                        for (font in fonts) {
                            mFontIds.add(font.font_id!!)
                            if(addToData)
                                mData.add(font)
                        }
                    }
        }
    }
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder? {
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.adapter_font_item, parent, false)
        return ViewHolder(view)
    }


    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(mData[position])
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Every visibility is set in both branches because a row view is reused for other fonts
         * and would otherwise keep the last font's state.
         */
        fun bind(fontItem: FontItem) {
            with(fontItem){
                itemView.findViewById<TextView>(R.id.name_text_view).text = fontItem.name
                val isInDb = mFontIds.contains(fontItem.font_id)
                if(isInDb){
                    itemView.findViewById<TextView>(R.id.size_text_view).visibility = View.GONE
                    itemView.findViewById<AppCompatImageButton>(R.id.download_btn).visibility = View.GONE
                    itemView.findViewById<TextView>(R.id.new_text_view).visibility = View.GONE
                    itemView.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                }else{
                    itemView.findViewById<TextView>(R.id.size_text_view).visibility = View.VISIBLE
                    itemView.findViewById<AppCompatImageButton>(R.id.download_btn).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.size_text_view).text = fontItem.size
                    val isDownloading = mDownloadingIds.contains(fontItem.font_id)
                    itemView.findViewById<AppCompatImageButton>(R.id.download_btn).isEnabled = !isDownloading
                    itemView.findViewById<ProgressBar>(R.id.progress_bar).visibility = if (isDownloading) View.VISIBLE else View.GONE
                    itemView.findViewById<TextView>(R.id.new_text_view).visibility = View.GONE
                    // is_new must be non-null for fonts that are not yet downloaded, since !!
                    // throws on null.
                    if(fontItem.is_new!!){
                        itemView.findViewById<TextView>(R.id.new_text_view).visibility = View.VISIBLE
                    }
                }
                // A preview starting with http is loaded by URL. Otherwise it is a local file, as
                // with the cached preview paths stored for downloaded fonts.
                if(fontItem.preview_path!!.startsWith("http")){
                    Picasso.with(mActivity).load(fontItem.preview_path).into(itemView.findViewById<ImageView>(R.id.image_view))
                }else{
                    Picasso.with(mActivity).load(File(fontItem.preview_path)).into(itemView.findViewById<ImageView>(R.id.image_view))
                }

                itemView.findViewById<AppCompatImageButton>(R.id.download_btn).setOnClickListener {
                    if(mCheckLockedFonts){
                        // Only the presence of either key is checked, not its value, and the cast
                        // assumes the activity is a MainActivity.
                        if(!mActivity.defaultSharedPreferences.contains(SmsQuoteApplication.PREF_UNLOCKED_FONTS) && !mActivity.defaultSharedPreferences.contains(SmsQuoteApplication.PREF_UNLOCKED_ALL)){
                            (mActivity as MainActivity).bp.purchase(mActivity, SmsQuoteApplication.IN_APP_UNLOCKED_FONTS)
                        }else{
                            // Disabled at once so a second tap can't start another download, and
                            // mDownloadingIds keeps it disabled if the row is rebound meanwhile.
                            it.isEnabled = false
                            itemView.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
                            mDownloadingIds.add(fontItem.font_id)
                            downloadFont(fontItem)
                        }
                    }else{
                        it.isEnabled = false
                        itemView.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
                        mDownloadingIds.add(fontItem.font_id)
                        downloadFont(fontItem)
                    }

                }

                // Taps on fonts that are not yet downloaded do nothing.
                itemView.rootView.setOnClickListener {
                    if(isInDb){
                        mItemClick(fontItem,isInDb)
                    }
                }
            }
        }
    }
    /**
     * Runs on a background thread through anko async and returns before the download ends.
     */
    fun downloadFont(fontItem: FontItem) = async {
        try {
            val folder = File(mActivity.cacheDir,fontItem.name)
            // Stops unless the folder lies strictly inside the cache directory, so a name like
            // ../x is rejected. The finally block still runs and clears the downloading state.
            if(!folder.canonicalPath.startsWith(mActivity.cacheDir.canonicalPath + File.separator))
                return@async
            if(!folder.exists())
                // mkdir creates only this last level, under the cache directory the context
                // provides.
                folder.mkdir()
            val fontPath = mActivity.downloadFromWebToCache( fontItem.font_path!!,"font.ttf",folder)
            val previewPath = mActivity.downloadFromWebToCache( fontItem.preview_path!!,"font.png",folder)
            val licensePath = mActivity.downloadFromWebToCache( fontItem.license_path!!,"OFL.txt",folder)
            // The row is inserted only after all three download calls return, and it stores the
            // returned local paths.
            mActivity.smsQuoteDatabase.use {
                val values = ContentValues()
                values.put(FontTable.FONT_ID.rep, fontItem.font_id )
                values.put(FontTable.FONT_NAME.rep, fontItem.name)
                values.put(FontTable.DESCRIPTION.rep, fontItem.description)
                values.put(FontTable.PATH.rep, fontPath.toString())
                values.put(FontTable.LICENSE.rep, licensePath.toString())
                values.put(FontTable.PREVIEW.rep, previewPath.toString())
                insert(FontTable.NAME.rep, null, values)
            }
        } finally {
            // Ids are reloaded before redrawing so the new font shows as downloaded, and a failed
            // download can be tapped again. Other listeners reload after that. Each listener uses
            // its own flag, not the one carried by the sent object.
            uiThread {
                mDownloadingIds.remove(fontItem.font_id)
                getDownloadedFonts()
                notifyDataSetChanged()
                mActivity.busSend(fontsChangedAction(mAddToData))
            }
        }

    }

    /**
     * Acts as both the bus message and the listener: call reloads the ids only when the sent
     * object is a fontsChangedAction, and it uses this instance's flag.
     */
    inner class fontsChangedAction(addToData: Boolean) : Action1<Any?>{
        var imAddToData : Boolean = false
        init {
            imAddToData = addToData
        }
        override fun call(t: Any?) {
            if(t is fontsChangedAction)
                getDownloadedFonts(imAddToData)
        }
    }
    /**
     * Appends without notifying, so the caller must call notifyDataSetChanged for the list to
     * redraw.
     */
    fun addItems(data: Array<FontItem>){
        mData.addAll(data)
    }
    /**
     * Clears without notifying the RecyclerView, so the caller must notify it before the next
     * layout.
     */
    fun resetItems(){
        mData.clear()
    }
}
