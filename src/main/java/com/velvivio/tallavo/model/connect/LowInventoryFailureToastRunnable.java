package com.velvivio.tallavo.model.connect;

import android.widget.Toast;

import com.velvivio.tallavo.R;

/**
 * 低库存请求失败：显示提示并通知 handler
 */
public class LowInventoryFailureToastRunnable implements Runnable {

    public final UpdatePillStockDataCallback callback;

    public LowInventoryFailureToastRunnable(UpdatePillStockDataCallback callback) {
        this.callback = callback;
    }

    /**
     * Network-failure path for UpdatePillStockDataCallback. It shows the low-inventory failure
     * text, then sends 0 so the handler sees the failure.
     */
    @Override
    public void run() {
        String show_error = callback.resources.getString(R.string.schedule_pill_info_low_inventory_failed_text);
        Toast.makeText(callback.context.getApplicationContext(), show_error, Toast.LENGTH_LONG).show();
        if (callback.handler != null) {
            callback.handler.sendEmptyMessage(0);
        }
    }
}
