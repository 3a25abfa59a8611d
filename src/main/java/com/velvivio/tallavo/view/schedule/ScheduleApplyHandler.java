/*
 * Last step of the pull-to-refresh chain, reached through ScheduleRefreshListener,
 * SyncDeviceHandler and ScheduleFetchHandler. It stops the spinner. For a JSONObject reply, it
 * stores the schedule in DataHold, writes it into the activity's "schedule" extra and result, and
 * redraws the screen.
 */
package com.velvivio.tallavo.view.schedule;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.velvivio.tallavo.model.memory.DataHold;

import org.json.JSONObject;

public class ScheduleApplyHandler implements Handler.Callback {
    public final ScheduleFetchHandler fetchHandler;

    public ScheduleApplyHandler(ScheduleFetchHandler fetchHandler) {
        this.fetchHandler = fetchHandler;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The spinner stops on every reply, including replies that carry no schedule.
        fetchHandler.syncHandler.listener.layout.setRefreshing(false);
        if (msg.obj instanceof JSONObject) {
            JSONObject scheduleObj = (JSONObject) msg.obj;
            // Holding the schedule in DataHold lets onActivityResult and DeleteResultHandler use
            // this newer copy ahead of the intent extra.
            DataHold.getInstance().setHoldSchedule(scheduleObj);
            fetchHandler.syncHandler.listener.scheduleInfo.getIntent().putExtra("schedule", scheduleObj.toString());
            fetchHandler.syncHandler.listener.scheduleInfo.setResult(Activity.RESULT_OK, new Intent()
                    .putExtras(fetchHandler.syncHandler.listener.scheduleInfo.getIntent().getExtras())
                    .putExtra("schedule", scheduleObj.toString()));
            fetchHandler.syncHandler.listener.scheduleInfo.showSchedule(scheduleObj);
        }
        return false;
    }
}
