/*
 * Bad-status step for RefillArrayCallback, posted when a reply's code is not 1. Shows the
 * refill-failed text as a long Toast, then sends empty message 0 to the callback's handler if set.
 */
package com.velvivio.tallavo.model.connect;

import android.widget.Toast;

import com.velvivio.tallavo.R;

/**
 * 补药请求状态异常：显示提示并通知 handler
 */
public class RefillToastRunnable implements Runnable {

    public final RefillArrayCallback callback;

    public RefillToastRunnable(RefillArrayCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        String show_error = callback.resources.getString(R.string.schedule_pill_info_refill_failed_text);
        Toast.makeText(callback.context.getApplicationContext(), show_error, Toast.LENGTH_LONG).show();
        if (callback.handler != null) {
            callback.handler.sendEmptyMessage(0);
        }
    }
}
