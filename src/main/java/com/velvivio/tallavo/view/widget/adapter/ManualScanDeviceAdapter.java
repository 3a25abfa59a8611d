package com.velvivio.tallavo.view.widget.adapter;

import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velvivio.tallavo.databinding.ListItemManualScanDeviceBinding;

import java.util.ArrayList;

import app.scan.listeners.ManualScanDeviceClickListener;

/**
 * Lists the Bluetooth devices found by the manual scan. The list is read at bind time, so the
 * owner adds to it and then notifies. Java, because the listener field and its interface share
 * one name, which Kotlin does not allow.
 */
public class ManualScanDeviceAdapter extends RecyclerView.Adapter<BaseBindingHolder> {

    public interface onItemClickListener {
        void onItemClick(int position, BluetoothDevice device);
    }

    public final ArrayList<BluetoothDevice> devices;

    /**
     * Read by ManualScanDeviceClickListener when a row is tapped; null until set.
     */
    public onItemClickListener onItemClickListener;

    public ManualScanDeviceAdapter(ArrayList<BluetoothDevice> devices) {
        this.devices = devices;
    }

    public void setOnItemClickListener(onItemClickListener listener) {
        onItemClickListener = listener;
    }

    @NonNull
    @Override
    public BaseBindingHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new BaseBindingHolder(ListItemManualScanDeviceBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull BaseBindingHolder holder, int position) {
        BluetoothDevice device = devices.get(position);
        ((ListItemManualScanDeviceBinding) holder.getBinding()).setDevice(device);
        holder.getBinding().executePendingBindings();
        holder.itemView.setOnClickListener(new ManualScanDeviceClickListener(this, position, device));
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }
}
