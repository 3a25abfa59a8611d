/*
 * Deletes a schedule's pill in local storage by the ids held on ScheduleDeleteCallback. It then
 * dismisses that callback's progress dialog and sends -1 to its handler.
 */
package com.velvivio.tallavo.model.connect;

import android.os.Message;

import com.flyingwing.android.net.NetworkAccess;
import com.velvivio.tallavo.model.storage.StorageInteractor;

/**
 * 删除本地排程药品，关闭进度框并通知 handler
 */
public class ScheduleDeleteRunnable implements Runnable {

    public final ScheduleDeleteCallback callback;
    public final StorageInteractor interactor;
    public final Message message;

    public ScheduleDeleteRunnable(ScheduleDeleteCallback callback, StorageInteractor interactor, Message message) {
        this.callback = callback;
        this.interactor = interactor;
        this.message = message;
    }

    @Override
    public void run() {
        // The flag is true unless the connection status message ends in "404". message.obj must be
        // a NetworkAccess.ConnectionResult or the cast throws.
        interactor.deleteScheduleSavePillByIdsSync(callback.scheduleId, callback.schedulePillId,
                !((NetworkAccess.ConnectionResult) message.obj).getStatusMessage().endsWith("404"));
        // Dismissal waits for the synchronous delete, so the dialog stays up until the store call
        // returns.
        callback.connectEvent.progressDialog.dismiss();
        if (callback.handler != null) {
            callback.handler.sendEmptyMessage(-1);
        }
    }
}
