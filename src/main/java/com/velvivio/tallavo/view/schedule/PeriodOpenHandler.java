/*
 * Opens SchedulePeriod once DeviceIdLookupTask reports back. It passes on every extra of
 * ScheduleInfo plus the looked-up string, and uses the toolbar as a shared transition element.
 */
package com.velvivio.tallavo.view.schedule;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;

public class PeriodOpenHandler implements Handler.Callback {
    public final PeriodClickListener clickListener;

    public PeriodOpenHandler(PeriodClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public boolean handleMessage(Message msg) {
        Pair<View, String> pair = Pair.create((View) clickListener.toolbar, "toolbar");
        Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation(clickListener.scheduleInfo, pair).toBundle();
        Intent intent = new Intent(clickListener.scheduleInfo, SchedulePeriod.class);
        intent.putExtras(clickListener.scheduleInfo.getIntent().getExtras());
        // The msg.obj is the string DeviceIdLookupTask found for this device, or null when it
        // found none.
        intent.putExtra("weekdayUnionFormDeviceId", (String) msg.obj);
        // Request code 22. ScheduleInfo.onActivityResult ignores the code and redraws on any
        // RESULT_OK.
        ActivityCompat.startActivityForResult(clickListener.scheduleInfo, intent, 22, options);
        return false;
    }
}
