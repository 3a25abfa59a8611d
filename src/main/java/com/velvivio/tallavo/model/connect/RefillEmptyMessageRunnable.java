/*
 * Network-failure step for RefillArrayCallback: on the UI thread it sends empty message 0 to the
 * callback's handler, with no Toast.
 */
package com.velvivio.tallavo.model.connect;

/**
 * 补药请求失败：通知 handler
 */
public class RefillEmptyMessageRunnable implements Runnable {

    public final RefillArrayCallback callback;

    public RefillEmptyMessageRunnable(RefillArrayCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        if (callback.handler != null) {
            callback.handler.sendEmptyMessage(0);
        }
    }
}
