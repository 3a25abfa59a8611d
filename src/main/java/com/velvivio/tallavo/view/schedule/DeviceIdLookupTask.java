/*
 * Runs on the background thread started by PeriodClickListener. It reads all schedules
 * synchronously and groups them into a map keyed by device id. It then posts the entry for the
 * clicked schedule's device to the handler, which opens the period screen.
 */
package com.velvivio.tallavo.view.schedule;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

public class DeviceIdLookupTask implements Runnable {
    public final PeriodClickListener clickListener;
    public final Handler handler;

    public DeviceIdLookupTask(PeriodClickListener clickListener, Handler handler) {
        this.clickListener = clickListener;
        this.handler = handler;
    }

    @Override
    public void run() {
        HashMap<String, String> map = new HashMap<>();
        clickListener.interactor.weekdayUnionToMapFormDeviceId(
                clickListener.interactor.readSchedulesAllSync(null, true, true),
                map);
        Message message = Message.obtain(handler);
        // The obj is null when the map holds no entry for this device id.
        message.obj = map.get(clickListener.interactor.optDeviceId(clickListener.schedule));
        handler.sendMessage(message);
    }
}
