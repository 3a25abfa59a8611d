/*
 * Handles a tap on the period row by moving the schedule lookup off the UI thread:
 * DeviceIdLookupTask runs on a new thread and reports to PeriodOpenHandler.
 */
package com.velvivio.tallavo.view.schedule;

import android.os.Handler;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.velvivio.tallavo.model.storage.StorageInteractor;

import org.json.JSONObject;

public class PeriodClickListener implements View.OnClickListener {
    public final ScheduleInfo scheduleInfo;
    public final Toolbar toolbar;
    public final StorageInteractor interactor;
    public final JSONObject schedule;

    public PeriodClickListener(ScheduleInfo scheduleInfo, Toolbar toolbar, StorageInteractor interactor, JSONObject schedule) {
        this.scheduleInfo = scheduleInfo;
        this.toolbar = toolbar;
        this.interactor = interactor;
        this.schedule = schedule;
    }

    @Override
    public void onClick(View view) {
        // The Handler is created here on the UI thread, so PeriodOpenHandler runs on that thread's
        // looper even though the worker thread sends the message.
        Handler handler = new Handler(new PeriodOpenHandler(this));
        new Thread(new DeviceIdLookupTask(this, handler)).start();
    }
}
