/*
 * Starts ScheduleService with action "START" for any broadcast received, ignoring its extras. On
 * Android O and later it uses startForegroundService, which a background start requires there.
 */
package com.velvivio.tallavo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.velvivio.tallavo.service.ScheduleService;

public class TriggerScheduleServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, ScheduleService.class).setAction("START");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, service);
        } else {
            context.startService(service);
        }
    }
}
