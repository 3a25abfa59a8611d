package com.velvivio.tallavo.view.widget.adapter

import android.bluetooth.BluetoothDevice
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.scan.listeners.ManualScanDeviceClickListener
import com.velvivio.tallavo.databinding.ListItemManualScanDeviceBinding

/**
 * Lists the Bluetooth devices found by the manual scan. The list is read at bind time, so the
 * owner adds to it and then notifies.
 */
class ManualScanDeviceAdapter(private val devices: ArrayList<BluetoothDevice>) : RecyclerView.Adapter<BaseBindingHolder>() {

    interface onItemClickListener {
        fun onItemClick(position: Int, device: BluetoothDevice)
    }

    /**
     * Read by ManualScanDeviceClickListener when a row is tapped.
     */
    @JvmField
    var onItemClickListener: onItemClickListener? = null

    fun setOnItemClickListener(listener: onItemClickListener) {
        onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseBindingHolder {
        return BaseBindingHolder(ListItemManualScanDeviceBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: BaseBindingHolder, position: Int) {
        val device = devices[position]
        (holder.binding as ListItemManualScanDeviceBinding).device = device
        holder.binding.executePendingBindings()
        holder.itemView.setOnClickListener(ManualScanDeviceClickListener(this, position, device))
    }

    override fun getItemCount(): Int {
        return devices.size
    }
}
