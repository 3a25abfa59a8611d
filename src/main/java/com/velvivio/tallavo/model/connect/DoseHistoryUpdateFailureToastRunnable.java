package com.velvivio.tallavo.model.connect;

import android.widget.Toast;

import com.velvivio.tallavo.R;

/**
 * 服药记录更新失败：显示提示并通知 handler
 */
public class DoseHistoryUpdateFailureToastRunnable implements Runnable {

    public final DoseHistoryUpdateCallback callback;

    public DoseHistoryUpdateFailureToastRunnable(DoseHistoryUpdateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        String show_error = callback.resources.getString(R.string.connection_connect_failed);
        Toast.makeText(callback.context.getApplicationContext(), show_error, Toast.LENGTH_LONG).show();
        if (callback.handler != null) {
            callback.handler.sendEmptyMessage(0);
        }
    }
}
