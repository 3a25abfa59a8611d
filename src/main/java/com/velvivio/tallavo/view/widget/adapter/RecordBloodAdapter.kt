package com.velvivio.tallavo.view.widget.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import app.scan.listeners.RecordDetailsClickListener
import com.velvivio.tallavo.databinding.ListItemBgRecordBinding
import com.velvivio.tallavo.databinding.ListItemBpRecordBinding
import com.velvivio.tallavo.model.api.response.Device
import com.velvivio.tallavo.model.api.response.Record

/**
 * Paged list of blood pressure or blood glucose records. The device type picks the row layout:
 * BG uses the glucose row, any other type the pressure row. A tap opens the record's details.
 */
class RecordBloodAdapter(private val mType: Device.Type?) :
    PagedListAdapter<Record, BaseBindingHolder>(DIFF_CALLBACK) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseBindingHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (mType == Device.Type.BG)
            BaseBindingHolder(ListItemBgRecordBinding.inflate(inflater, parent, false))
        else
            BaseBindingHolder(ListItemBpRecordBinding.inflate(inflater, parent, false))
    }

    override fun onBindViewHolder(holder: BaseBindingHolder, position: Int) {
        // Placeholders are off, so every bound position holds a loaded record.
        val record = getItem(position)!!
        val binding = holder.binding
        if (binding is ListItemBgRecordBinding) {
            binding.record = record
        } else if (binding is ListItemBpRecordBinding) {
            binding.record = record
        }
        binding.executePendingBindings()
        holder.itemView.setOnClickListener(RecordDetailsClickListener(holder, record))
    }

    companion object {
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<Record>() {
            override fun areItemsTheSame(oldItem: Record, newItem: Record): Boolean {
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItem: Record, newItem: Record): Boolean {
                return oldItem == newItem
            }
        }
    }
}
