/*
 * Second step of the refresh chain. After the device sync answers, it asks for schedules, pills
 * and eat history and passes the reply to ScheduleFetchHandler.
 */
package com.velvivio.tallavo.view.schedule;

import android.os.Handler;
import android.os.Message;

import com.velvivio.tallavo.model.connect.ConnectEvent;

public class SyncDeviceHandler implements Handler.Callback {
    public final ScheduleRefreshListener listener;

    public SyncDeviceHandler(ScheduleRefreshListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Only the arrival of the message matters; its content is not read.
        ConnectEvent.getInstance().sendScheduleAndPillAndEatHistoryAsync(
                listener.scheduleInfo,
                new Handler(new ScheduleFetchHandler(SyncDeviceHandler.this))
        );
        return false;
    }
}
