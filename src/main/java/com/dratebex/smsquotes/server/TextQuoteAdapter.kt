/*
 * Shows text quotes in a RecyclerView, one row per quote with its text, and passes a tapped row's
 * quote to the supplied callback. Callers fill the shared list with addItems and empty it with
 * resetItems. The RecyclerView reads that same list through getItemCount and onBindViewHolder.
 */
package com.dratebex.smsquotes.server

import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dratebex.smsquotes.R

class TextQuoteAdapter(
    var mActivity: AppCompatActivity,
    var mItemClick: (TextQuote) -> Unit
) : RecyclerView.Adapter<TextQuoteAdapter.ViewHolder>() {

    val mData = mutableListOf<TextQuote>()

    /**
     * Inflates the row without attaching it to the parent, because RecyclerView adds the view
     * itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder? {
        return ViewHolder(
            LayoutInflater.from(parent?.context).inflate(
                R.layout.adapter_text_quote,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(mData[position])
    }

    fun addItems(data: Array<TextQuote>) {
        mData.addAll(data)
    }

    fun resetItems() {
        mData.clear()
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(textQuote: TextQuote) {
            with(textQuote) {
                itemView.apply {
                    findViewById<TextView>(R.id.quote_text_view).text = textQuote.quote
                    // Each bind replaces the previous listener, so a recycled row reports the
                    // quote it now shows rather than an earlier one.
                    setOnClickListener { mItemClick.invoke(this@with) }
                }
            }
        }
    }
}
