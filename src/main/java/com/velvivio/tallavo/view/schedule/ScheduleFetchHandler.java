/*
 * Third step of the refresh chain. Once the sync call answers, it requests the schedule by its
 * "uuid" with the stored login token and passes the reply to ScheduleApplyHandler.
 */
package com.velvivio.tallavo.view.schedule;

import android.os.Handler;
import android.os.Message;

import com.velvivio.tallavo.model.connect.ConnectEvent;

public class ScheduleFetchHandler implements Handler.Callback {
    public final SyncDeviceHandler syncHandler;

    public ScheduleFetchHandler(SyncDeviceHandler syncHandler) {
        this.syncHandler = syncHandler;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The incoming message is not read; its arrival alone starts the fetch.
        ConnectEvent.getInstance().getSchedule(
                syncHandler.listener.scheduleInfo,
                syncHandler.listener.interactor.readLoginToken(),
                syncHandler.listener.schedule.optString("uuid"),
                new Handler(new ScheduleApplyHandler(ScheduleFetchHandler.this))
        );
        return false;
    }
}
