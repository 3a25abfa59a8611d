package com.velvivio.tallavo.model.connect;

/**
 * 请求失败：通知 handler
 */
public class ArrayFailureNotifier implements Runnable {

    public final ArrayDataCallback callback;

    public ArrayFailureNotifier(ArrayDataCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        if (callback.handler != null) {
            callback.handler.sendEmptyMessage(0);
        }
    }
}
