/*
 * Bad-status step for ObjectDataCallback: on the UI thread it sends empty message 0 to the
 * callback's handler, if one is set.
 */
package com.velvivio.tallavo.model.connect;

/**
 * 返回状态异常：通知 handler
 */
public class ObjectFailureNotifier implements Runnable {

    public final ObjectDataCallback callback;

    public ObjectFailureNotifier(ObjectDataCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        if (callback.handler != null) {
            callback.handler.sendEmptyMessage(0);
        }
    }
}
