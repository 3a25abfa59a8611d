package com.velvivio.tallavo.view.widget.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.velvivio.tallavo.databinding.ListItemVitasDeviceBinding
import com.velvivio.tallavo.model.api.response.Device

/**
 * One card per vitals device. The list is read at bind time, so the owner changes it in place and
 * then notifies. A tap on a BP card or a BG card goes to the listener set for that type.
 */
class DeviceAdapter(private val mList: ArrayList<Device>) : RecyclerView.Adapter<BaseBindingHolder>() {

    private var onBPItemClickListener: View.OnClickListener? = null
    private var onBGItemClickListener: View.OnClickListener? = null

    fun setOnBPItemClickListener(listener: View.OnClickListener) {
        onBPItemClickListener = listener
    }

    fun setOnBGItemClickListener(listener: View.OnClickListener) {
        onBGItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseBindingHolder {
        return BaseBindingHolder(ListItemVitasDeviceBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: BaseBindingHolder, position: Int) {
        val device = mList[position]
        (holder.binding as ListItemVitasDeviceBinding).device = device
        holder.binding.executePendingBindings()
        holder.itemView.setOnClickListener(
            when (device.getType()) {
                Device.Type.BP -> onBPItemClickListener
                Device.Type.BG -> onBGItemClickListener
                else -> null
            }
        )
    }

    override fun getItemCount(): Int {
        return mList.size
    }
}
