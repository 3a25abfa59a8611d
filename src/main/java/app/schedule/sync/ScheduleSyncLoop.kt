/*
 * Repeats a schedule sync for as long as the service reports that it has started. Each pass
 * launches an IO coroutine that uploads unsynced data and then reapplies the schedule settings.
 * The loop then waits 900000 ms, which is fifteen minutes.
 */
package app.schedule.sync

import android.content.Intent
import com.velvivio.tallavo.service.ScheduleService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ScheduleSyncLoop(
    private val service: ScheduleService
) {

    suspend fun run(scope: CoroutineScope) {
        while (service.serviceStarted) {
            // launch does not wait, so an upload lasting over fifteen minutes overlaps the next
            // pass. serviceStarted is checked only after each delay, so a stop takes effect up to
            // fifteen minutes later.
            scope.launch(Dispatchers.IO) {
                ScheduleService.uploadUnsyncDataToServer(service.applicationContext)
                ScheduleService.settingSchedules(
                    Intent(service.applicationContext, ScheduleService::class.java)
                        .putExtra("type", ScheduleService.TYPE_SCHEDULE_SETTING),
                    service.applicationContext
                )
            }

            // Repeat every 15 minutes
            delay(60 * 15 * 1000)
        }
    }
}
