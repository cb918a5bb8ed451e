package lib.monmonja.library.views.data

import android.support.v7.widget.RecyclerView

/**
 * A RecyclerView adapter over mData. addItems and resetItems don't notify; the caller does.
 */
abstract class BaseAdapter<T, VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {
    val mData: MutableList<T> = mutableListOf()

    override fun getItemCount(): Int = mData.size

    fun addItems(data: Array<T>) {
        mData.addAll(data)
    }

    fun resetItems() {
        mData.clear()
    }
}
