package com.velvivio.tallavo.view.home

import android.app.Activity
import android.content.Intent
import android.view.View
import com.velvivio.tallavo.Global
import com.velvivio.tallavo.service.ScheduleService
import org.json.JSONObject

/**
 * Took button, index = 0
 * Skipped button, index = 1
 **/
class HomeAlarmClickListener(
    private val index: Int,
    private val timestamp: Long,
    private val activity: HomeAlarm,
    private val doseTime: Long,
    private val scheduleObject: JSONObject
) : View.OnClickListener {
    /**
     * 0 records the dose as taken, 1 records it as skipped. Both return the launching
     * extras with "dose_type" and finish. A launch without extras throws, and any other index
     * throws.
     */
    override fun onClick(v: View?) {
        when (index) {
            0 -> {
                // Dose taken
                ScheduleService.doseTakenProcess(activity, timestamp, doseTime, scheduleObject, Global.STATUS_SELF_DOSE_TAKEN, false, true)

                // Send result back to caller
                val intent = Intent()
                intent.putExtras(activity.intent.extras!!)
                intent.putExtra("dose_type", "took")
                activity.setResult(Activity.RESULT_OK, intent)

                activity.finish()
            }
            1 -> {
                // Dose skipped
                ScheduleService.doseTakenProcess(activity, timestamp, doseTime, scheduleObject, Global.STATUS_SELF_DOSE_SKIP, false, true)

                // Send result back to caller
                val intent = Intent()
                intent.putExtras(activity.intent.extras!!)
                intent.putExtra("dose_type", "skip")
                activity.setResult(Activity.RESULT_OK, intent)

                activity.finish()
            }

            else -> throw NullPointerException()
        }
    }

}
