/*
 * Provides a vertical list view and a generic adapter over a list set through changeDataset. For
 * each row the adapter asks its creator function for a holder. It then calls ObjectViewHolder.bind
 * with the item at that position, which stores the item before the subclass's onBind draws it.
 */
package com.calsavo.libviews.recycler

import android.content.Context
import android.support.v7.widget.*
import android.util.AttributeSet
import android.view.*

class ListRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {
    init {
        // Set at construction, so every instance is a single vertical list before any adapter is
        // attached.
        layoutManager = LinearLayoutManager(context)
    }

    // Passing false adds nothing, and each call with true adds another divider decoration.
    fun setupDivider(show: Boolean) {
        if(show)
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
    }

    // Keeps the list it is given, not a copy, so its owner can change it and then notify.
    class Adapter<T>(private val creator: (ViewGroup, Int) -> ObjectViewHolder<T>) : RecyclerView.Adapter<ObjectViewHolder<T>>() {
        /**
         * Starts empty, so the item count is zero until changeDataset is called.
         */
        private var dataset: List<T> = ArrayList()

        fun changeDataset(list: List<T>) {
            dataset = list
            // Refreshes every row, since the adapter does not know which items changed.
            notifyDataSetChanged()
        }

        override fun getItemCount() = dataset.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = creator(parent, viewType)
        override fun onBindViewHolder(holder: ObjectViewHolder<T>, position: Int) = holder.bind(dataset[position])
    }
}

abstract class ObjectViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Null until the first bind; after that, it holds the item this holder last showed.
     */
    var boundObject: T? = null

    fun bind(obj: T) {
        boundObject = obj
        onBind(obj)
    }

    protected abstract fun onBind(obj: T)
}
