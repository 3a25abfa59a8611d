/*
 * Shows a full-screen alarm for a dose that is due or missed. onCreate takes the status from the
 * extras, colors the background and status bar to match, shows the device name and schedule time,
 * and wires the took, snooze and skip buttons. Took and skip go to HomeAlarmClickListener with
 * indices 0 and 1; snooze is handled inline. Each button ends by returning RESULT_OK with the
 * launching extras plus "dose_type" and then finishing. onDestroy clears
 * Global.isHomeAlarmViewExist.
 */
package com.velvivio.tallavo.view.home

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.velvivio.tallavo.Global
import com.velvivio.tallavo.R
import com.velvivio.tallavo.model.storage.StorageInteractor
import com.velvivio.tallavo.receiver.NotificationReceiver
import com.velvivio.tallavo.service.ScheduleService
import com.velvivio.tallavo.view.Main
import org.json.JSONObject

class HomeAlarm : AppCompatActivity() {

    /**
     * Both values are set only for statuses 1 and 2. Any other dose_status leaves them at 0, which
     * gives no background resource and a fully transparent status bar color.
     */
    private var backgroundResId = 0
    private var statusBarColor = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_alarm)

        Global.requestOrientation(this)

        // In the fallback, a "status" of 4 gives DOSE_STATUS_MISSED. A status of 3, or a missing
        // one (read as 0), gives DOSE_STATUS_DOSE_DUE.
        var doseStatus = 0
        if (intent.hasExtra("dose_status")) {
            doseStatus = intent.getIntExtra("dose_status", 0)
        } else {
            // fall back to the status param when dose status is missing
            doseStatus = if (intent.getIntExtra("status", 0) > 3) DOSE_STATUS_MISSED else DOSE_STATUS_DOSE_DUE
        }

        when (doseStatus) {
            DOSE_STATUS_MISSED -> {
                findViewById<TextView>(R.id.halarm_txt_dose_status).text = resources.getString(R.string.common_dose_missed)
                backgroundResId = R.drawable.home_background_red
                statusBarColor = ContextCompat.getColor(this, R.color.ThemeColorExpiredDark)
            }
            DOSE_STATUS_DOSE_DUE -> {
                findViewById<TextView>(R.id.halarm_txt_dose_status).text = resources.getString(R.string.common_take_dose)
                backgroundResId = R.drawable.home_background_yellow
                statusBarColor = ContextCompat.getColor(this, R.color.ThemeColorAlarmDark)
            }
        }

        findViewById<ConstraintLayout>(R.id.layout_home_alarm).setBackgroundResource(backgroundResId)

        // Change status bar color
        // The translucent flag must be cleared and system bar backgrounds enabled, or
        // statusBarColor is ignored.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = statusBarColor

        findViewById<TextView>(R.id.halarm_txt_tallavo_name).text = intent.getStringExtra("device_name")

        var frequency = 0
        if (intent.hasExtra("frequence")) {
            frequency = Integer.parseInt(intent.getStringExtra("frequence"))
        }

        // Without a schedule_object extra, doseTime stays 0 and scheduleObject stays empty. These
        // defaults are still passed to all three buttons.
        var doseTime = 0L
        var scheduleObject : JSONObject = JSONObject()
        val currentTimestamp = System.currentTimeMillis()

        // finish() does not return from onCreate, so the button setup below still runs before the
        // activity closes and Main opens.
        if (intent.hasExtra("my_self_dose_taken_from_service") && intent.getBooleanExtra("my_self_dose_taken_from_service", false)) {
            // When service sent Dose taken action, this alarm will be dismissed.
            finish()
            startActivity(Intent(this, Main::class.java))
        } else if (intent.hasExtra("schedule_object")) {
            // Dose time
            scheduleObject = JSONObject(intent.getStringExtra("schedule_object"))
            // ScheduleService.findScheduleToDismiss chooses the schedule time from the current
            // time and the schedule JSON. The same doseTime is later used by all three buttons.
            doseTime = ScheduleService.findScheduleToDismiss(currentTimestamp, scheduleObject)

            // Show schedule time only up to two hours (in ms) after the dose time
            if (currentTimestamp <= (doseTime + Global.TIME_MILLIS_RULE_EXPIRED)) {
                // For example, with doseTime at 10:00, a current time of 11:30 shows the time and
                // date. At 12:30 the two labels keep their layout text.
                val timeAndDate = Global.getScheduleTimeAndDateForDisplay(this, doseTime, 0)
                findViewById<TextView>(R.id.halarm_txt_schedule_time).text = timeAndDate[0]
                findViewById<TextView>(R.id.halarm_txt_schedule_date).text = timeAndDate[1]
            }
        }

        val storageInteractor = StorageInteractor.getInstance()

        // Button take dose
        findViewById<Button>(R.id.btn_took).setOnClickListener(
            HomeAlarmClickListener(0, currentTimestamp, this, doseTime, scheduleObject)
        )

        // Button snooze
        findViewById<Button>(R.id.btn_snooze).setOnClickListener(object : View.OnClickListener {
            // The result is set and the activity finished only after storage reports the snooze
            // through the Handler. The screen stays open until the async edit completes.
            override fun onClick(v: View) {
                // send broadcast with status -1 to the notification receiver
                sendBroadcast(
                    Intent(this@HomeAlarm, NotificationReceiver::class.java)
                        .putExtra("status", -1)
                )

                // mark the schedule as snoozed
                storageInteractor.editScheduleStatusByScheduleIdAsync(
                    storageInteractor.optUuid(scheduleObject),
                    storageInteractor.scheduleStatusSnoozeKey,
                    doseTime, Handler(object : Handler.Callback {
                        // The Handler is created inside the click, on the main thread, so this
                        // runs on the main thread. Returning false also lets the Handler's own
                        // handleMessage run, which does nothing in the base class.
                        override fun handleMessage(msg: Message) : Boolean {
                            // Send result back to caller
                            val intent = Intent()
                            // Copies all launching extras into the result; if the activity was
                            // started without extras, this throws.
                            intent.putExtras(getIntent().extras!!)
                            intent.putExtra("dose_type", "snooze")
                            setResult(Activity.RESULT_OK, intent)

                            finish()
                            return false
                        }
                    })
                )
            }
        })

        // Button skip
        findViewById<Button>(R.id.btn_skip).setOnClickListener(
            HomeAlarmClickListener(1, currentTimestamp, this, doseTime, scheduleObject)
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Lets other code tell that no alarm screen is showing any more; the flag is set outside
        // this class.
        Global.isHomeAlarmViewExist = false
    }

    companion object {
        /**
         * These values are matched against the "dose_status" extra and chosen by the "status"
         * fallback.
         */
        const val DOSE_STATUS_MISSED = 1
        const val DOSE_STATUS_DOSE_DUE = 2
    }
}
