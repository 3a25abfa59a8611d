/*
 * Runs on the UI thread after a FeedCallback network failure and sends empty message 0 to that
 * callback's handler, if one is set.
 */
package com.velvivio.tallavo.model.connect;

/**
 * 请求失败：通知 handler
 */
public class FeedFailureNotifier implements Runnable {

    public final FeedCallback callback;

    public FeedFailureNotifier(FeedCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        if (callback.handler != null) {
            callback.handler.sendEmptyMessage(0);
        }
    }
}
