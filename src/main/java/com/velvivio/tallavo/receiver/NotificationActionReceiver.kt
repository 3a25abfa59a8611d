package com.velvivio.tallavo.receiver

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.velvivio.tallavo.model.storage.StorageInteractor
import com.velvivio.tallavo.service.ScheduleService

import org.json.JSONObject

class NotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val now = System.currentTimeMillis()
        // Status -1 is broadcast to NotificationReceiver for every action, before the action is
        // even identified.
        val errorIntent = Intent(context, NotificationReceiver::class.java)
        errorIntent.putExtra("status", -1)
        context.sendBroadcast(errorIntent)

        val storage = StorageInteractor.getInstance()
        // The schedule_object extra must hold JSON text; anything that is not valid JSON makes
        // JSONObject throw here.
        val scheduleStatusArray = JSONObject(intent.getStringExtra("schedule_object"))
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Computed once from the same now, so taken, skip and snooze all work from one timestamp.
        val nextTime = ScheduleService.findScheduleToDismiss(now, scheduleStatusArray)

        // Taken and skip differ only in the status passed, "0" versus "2"; any other action does
        // nothing further.
        if (intent.action == NOTIFICATION_ACTION_DOSE_TAKEN) {
            ScheduleService.doseTakenProcess(context, now, nextTime, scheduleStatusArray, "0", true, true)
        } else if (intent.action == NOTIFICATION_ACTION_DOSE_SKIP) {
            ScheduleService.doseTakenProcess(context, now, nextTime, scheduleStatusArray, "2", true, true)
        } else if (intent.action == NOTIFICATION_ACTION_DOSE_SNOOZE) {
            // Cancels using the id extra as tag and the fixed id 0.
            manager.cancel(intent.getStringExtra("id"), 0)

            val scheduleId = storage.optUuid(scheduleStatusArray)

            storage.editScheduleStatusByScheduleIdAsync(scheduleId, storage.scheduleStatusSnoozeKey, nextTime, null)
        }
    }
}

val NOTIFICATION_ACTION_DOSE_TAKEN = "NOTIFICATION_ACTION_DOSE_TAKEN"
val NOTIFICATION_ACTION_DOSE_SKIP = "NOTIFICATION_ACTION_DOSE_SKIP"
val NOTIFICATION_ACTION_DOSE_SNOOZE = "NOTIFICATION_ACTION_DOSE_SNOOZE"
