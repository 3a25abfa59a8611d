/*
 * When run, builds an Intent to ScheduleService tagged with the schedule-setting type. It passes
 * that Intent, with the ChamberOpenTask's context, to the static ScheduleService.settingSchedules
 * call; the Intent is only an argument and is never sent here.
 */
package app.ble.notify

import android.content.Intent
import com.velvivio.tallavo.receiver.ChamberOpenTask
import com.velvivio.tallavo.service.ScheduleService

class ScheduleSettingsTask(
    private val thread: ChamberOpenTask
) : Runnable {

    override fun run() {
        val scheduleIntent =
            Intent(thread.context, ScheduleService::class.java)
                .putExtra("type", ScheduleService.TYPE_SCHEDULE_SETTING)

        ScheduleService.settingSchedules(
            scheduleIntent,
            thread.context
        )
    }
}
