/*
 * On every broadcast, hands ScheduleService.settingSchedules an intent whose "type" extra is
 * TYPE_SCHEDULE_SETTING, then calls setAlarmNextFiveMinutes, in that order, with the receiving
 * context.
 */
package com.velvivio.tallavo.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.velvivio.tallavo.service.ScheduleService

class FiveMinuteWakeUpReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val serviceIntent = Intent(context, ScheduleService::class.java)
                .putExtra("type", ScheduleService.TYPE_SCHEDULE_SETTING)
        ScheduleService.settingSchedules(serviceIntent, context)
        ScheduleService.setAlarmNextFiveMinutes(context)
    }
}
