/*
 * Network-failure step for WrongPillRecordCallback. It sends 0 to the handler, then adds a record
 * built from the schedule id and open time to local storage.
 */
package com.velvivio.tallavo.model.connect;

import com.velvivio.tallavo.model.storage.StorageInteractor;

import org.json.JSONObject;

/**
 * 错药记录上传失败：通知 handler，并把记录存到本地
 */
public class WrongPillRecordLocalRunnable implements Runnable {

    public final WrongPillRecordCallback callback;

    public WrongPillRecordLocalRunnable(WrongPillRecordCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        if (callback.handler != null) {
            callback.handler.sendEmptyMessage(0);
        }
        StorageInteractor interactor = StorageInteractor.getInstance();
        JSONObject reference = new JSONObject();
        // Separate try blocks let one field fail without dropping the other. An unparsable open
        // time leaves that key out, but the record is still added.
        try {
            interactor.putScheduleId(reference, callback.scheduleId);
        } catch (Exception e) {
        }
        try {
            interactor.putPushHistoryOpenTime(reference, Long.parseLong(callback.openTime));
        } catch (Exception e) {
        }
        interactor.addSelfWrongPillLocalByIdSync(reference);
    }
}
