/*
 * Starts a pull-to-refresh: it shows the spinner and calls sendDeviceAsync. The reply passes
 * through SyncDeviceHandler, ScheduleFetchHandler and ScheduleApplyHandler in turn. Those handlers
 * reach this object's fields through their listener references, and within the chain only
 * ScheduleApplyHandler turns the spinner off.
 */
package com.velvivio.tallavo.view.schedule;

import android.os.Handler;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velvivio.tallavo.model.connect.ConnectEvent;
import com.velvivio.tallavo.model.storage.StorageInteractor;

import org.json.JSONObject;

public class ScheduleRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final ScheduleInfo scheduleInfo;
    public final SwipeRefreshLayout layout;
    public final StorageInteractor interactor;
    public final JSONObject schedule;

    public ScheduleRefreshListener(ScheduleInfo scheduleInfo, SwipeRefreshLayout layout, StorageInteractor interactor, JSONObject schedule) {
        this.scheduleInfo = scheduleInfo;
        this.layout = layout;
        this.interactor = interactor;
        this.schedule = schedule;
    }

    @Override
    public void onRefresh() {
        layout.setRefreshing(true);
        ConnectEvent.getInstance().sendDeviceAsync(
                scheduleInfo,
                new Handler(new SyncDeviceHandler(this))
        );
    }
}
