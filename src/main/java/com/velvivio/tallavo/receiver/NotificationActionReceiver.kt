/*
 * Handles the buttons on a dose notification. The schedule arrives as a JSON string in the
 * "schedule_object" extra, and its dismiss time is found with findScheduleToDismiss. Taken and
 * skip hand the work to ScheduleService.doseTakenProcess. Snooze removes the notification itself
 * and stores a snooze status for the schedule's uuid.
 */
package com.velvivio.tallavo.receiver

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.velvivio.tallavo.Global
import com.velvivio.tallavo.model.storage.StorageInteractor
import com.velvivio.tallavo.service.ScheduleService

import org.json.JSONObject

class NotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Read once and reused, so findScheduleToDismiss and doseTakenProcess both see the same
        // instant, even though the broadcast before them takes time.
        val now = System.currentTimeMillis()
        // STATUS_STOP_FIRST_ALARM is broadcast to NotificationReceiver for every action, before the
        // action is even identified.
        val errorIntent = Intent(context, NotificationReceiver::class.java)
        errorIntent.putExtra("status", NotificationReceiver.STATUS_STOP_FIRST_ALARM)
        context.sendBroadcast(errorIntent)

        val storage = StorageInteractor.getInstance()
        // The extra must hold a JSON object string; if parsing fails, the exception leaves
        // onReceive before any action is handled.
        val schedule = JSONObject(intent.getStringExtra("schedule_object"))
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val nextTime = ScheduleService.findScheduleToDismiss(now, schedule)

        // Taken and skip differ only in the status passed, STATUS_SELF_DOSE_TAKEN versus
        // STATUS_SELF_DOSE_SKIP; any other action does nothing further.
        if (intent.action == NOTIFICATION_ACTION_DOSE_TAKEN) {
            ScheduleService.doseTakenProcess(context, now, nextTime, schedule, Global.STATUS_SELF_DOSE_TAKEN, true, true)
        } else if (intent.action == NOTIFICATION_ACTION_DOSE_SKIP) {
            ScheduleService.doseTakenProcess(context, now, nextTime, schedule, Global.STATUS_SELF_DOSE_SKIP, true, true)
        } else if (intent.action == NOTIFICATION_ACTION_DOSE_SNOOZE) {
            // Removes the notification posted with the "id" extra as its tag and 0 as its id; both
            // must match how it was posted.
            manager.cancel(intent.getStringExtra("id"), 0)

            val scheduleId = storage.optUuid(schedule)

            // Stores the snooze key with the computed nextTime against the schedule's uuid,
            // asynchronously; the trailing argument is passed as null.
            storage.editScheduleStatusByScheduleIdAsync(scheduleId, storage.scheduleStatusSnoozeKey, nextTime, null)
        }
    }
}

/**
 * Top-level action strings compared with intent.action in onReceive; a notification's action
 * intents must carry exactly these values.
 */
val NOTIFICATION_ACTION_DOSE_TAKEN = "NOTIFICATION_ACTION_DOSE_TAKEN"
val NOTIFICATION_ACTION_DOSE_SKIP = "NOTIFICATION_ACTION_DOSE_SKIP"
val NOTIFICATION_ACTION_DOSE_SNOOZE = "NOTIFICATION_ACTION_DOSE_SNOOZE"
