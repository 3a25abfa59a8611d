/*
 * Closes the scanner activity kept by the callback, given to the override dialog beside the retry
 * task.
 */
package app.scan;

public final class FinishActivityRunnable implements Runnable {
    public final DeviceApiCallback callback;

    public FinishActivityRunnable(DeviceApiCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        this.callback.activity.finish();
    }
}
