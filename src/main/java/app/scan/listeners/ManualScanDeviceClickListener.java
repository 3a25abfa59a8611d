/*
 * Forwards a click on a scanned Bluetooth device row to the adapter's item listener. It passes the
 * position and device that were fixed when the listener was created.
 */
package app.scan.listeners;

import android.bluetooth.BluetoothDevice;
import android.view.View;

import com.velvivio.tallavo.view.widget.adapter.ManualScanDeviceAdapter;

public final class ManualScanDeviceClickListener implements View.OnClickListener {

    public final ManualScanDeviceAdapter adapter;
    public final int position;
    public final BluetoothDevice device;

    public ManualScanDeviceClickListener(ManualScanDeviceAdapter adapter, int position, BluetoothDevice device) {
        this.adapter = adapter;
        this.position = position;
        this.device = device;
    }

    @Override
    public final void onClick(View view) {
        // The adapter's onItemClickListener must be set before a click happens. The values sent
        // are the ones captured at construction, not the row's current binding.
        this.adapter.onItemClickListener.onItemClick(this.position, this.device);
    }
}
