/*
 * Shows background categories by name in a RecyclerView and passes the tapped category to the
 * callback given at construction. Rows are built from mData, which addItems appends to and
 * resetItems empties. Neither method calls a notify method, so the list redraws only when
 * something else triggers it.
 */
package com.dratebex.smsquotes.server

import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.dratebex.smsquotes.R

class BackgroundCategoryAdapter(
        activity: AppCompatActivity,
        checkLockedFonts: Boolean,
        itemClick: (BackgroundCategoryItem) -> Unit) : RecyclerView.Adapter<BackgroundCategoryAdapter.ViewHolder>() {

    val mData: MutableList<BackgroundCategoryItem> = mutableListOf()
    lateinit var mActivity: AppCompatActivity
    var mCheckLockedFonts: Boolean
    lateinit var mItemClick: (BackgroundCategoryItem) -> Unit

    init {
        mActivity = activity
        mCheckLockedFonts = checkLockedFonts
        mItemClick = itemClick
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder? {
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.adapter_background_category, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = mData.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(mData[position])
    }

    /**
     * Appends after the items already held and keeps duplicates.
     */
    fun addItems(data: Array<BackgroundCategoryItem>) {
        mData.addAll(data)
    }

    fun resetItems() {
        mData.clear()
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(item: BackgroundCategoryItem) {
            with(item) {
                itemView.findViewById<TextView>(R.id.name_text_view).text = this.name
                // The listener is replaced on every bind, so a reused row always passes the item
                // it was last bound to.
                itemView.rootView.setOnClickListener {
                    mItemClick(this)
                }
            }
        }
    }

}
