package com.calsavo.libviews.recycler

import android.content.Context
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

class ListRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {
    init {
        layoutManager = LinearLayoutManager(context)
    }

    fun setupDivider(show: Boolean) {
        if(show)
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
    }

    class Adapter<T>(private val creator: (parent: ViewGroup, viewType: Int) -> ObjectViewHolder<T>) : RecyclerView.Adapter<ObjectViewHolder<T>>() {
        // The list itself is kept, not a copy, so callers can change it and then notify.
        private var dataset: List<T> = ArrayList()

        fun changeDataset(list: List<T>) {
            dataset = list
            notifyDataSetChanged()
        }

        override fun getItemCount() = dataset.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = creator(parent, viewType)

        override fun onBindViewHolder(holder: ObjectViewHolder<T>, position: Int) = holder.bind(dataset[position])
    }
}

abstract class ObjectViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var boundObject: T? = null

    fun bind(obj: T) {
        boundObject = obj
        onBind(obj)
    }

    protected abstract fun onBind(obj: T)
}
