package com.velvivio.tallavo.service

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import app.schedule.sync.ScheduleSyncLoop
import app.schedule.sync.ServiceStarter
import com.velvivio.tallavo.Global
import com.velvivio.tallavo.R
import com.velvivio.tallavo.model.api.response.Device
import com.velvivio.tallavo.model.connect.ConnectEvent
import com.velvivio.tallavo.model.connect.TallavoBLE
import com.velvivio.tallavo.model.storage.Storage
import com.velvivio.tallavo.model.storage.StorageInteractor
import com.velvivio.tallavo.receiver.FiveMinuteWakeUpReceiver
import com.velvivio.tallavo.receiver.NotificationReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

/**
 * Foreground service behind the dose reminders. Actions: START runs ServiceStarter (meter BLE
 * services, then the 15-minute ScheduleSyncLoop and the five-minute wake-up alarm), PAUSE stops
 * the blood pressure and glucose meter services, STOP ends everything. An intent without an
 * action but with a "type" extra goes to settingSchedules.
 *
 * Schedules store "schedule_time" as UTC "HH:mm", "frequence" 1 (every day) or 2 (some days),
 * and "weekday" as UTC weekday digits "1,2,3,4,5,6,0" (0 is Sunday). Each schedule gets one
 * AlarmManager alarm to NotificationReceiver, keyed by its uuid: at the dose time with status 0,
 * then every 15 minutes with status 1 to 7 while the dose is neither taken nor skipped, and
 * status 8 at 2 h, when NotificationReceiver clears the notification.
 */
class ScheduleService : Service() {

    /** Read by ScheduleSyncLoop on every pass; STOP clears it. */
    var serviceStarted = false

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var syncJob: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every start may come from startForegroundService, so startForeground comes first.
        startInForeground()
        when {
            intent?.action == "PAUSE" -> stopBleScan()
            intent?.action == "STOP" -> {
                stopBleScan()
                serviceStarted = false
                syncJob?.cancel()
                syncJob = null
                cancelAlarmNextFiveMinutes(this)
                stopSelf()
            }
            // No action: a "type" request such as 3 from NotificationReceiver.
            intent != null && intent.action == null -> settingSchedules(intent, this)
            // START, or a sticky restart by the system with no intent.
            else -> ServiceStarter(this).run()
        }
        return START_STICKY
    }

    override fun onDestroy() {
        serviceStarted = false
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Starts the blood pressure and glucose meter services for the meters paired on this phone;
     * each one scans for its meter and uploads new readings.
     */
    fun startBleScan() {
        if (Storage.getDevice(Device.Type.BP) != null) {
            startService(Intent(this, BPService::class.java))
        }
        if (Storage.getDevice(Device.Type.BG) != null) {
            startService(Intent(this, BGService::class.java))
        }
    }

    /**
     * Requests the next five-minute wake-up and, once per service life, starts the sync loop. Its
     * first pass uploads the offline queues and sets every schedule alarm at once.
     */
    fun startService() {
        setAlarmNextFiveMinutes(this)
        if (serviceStarted) {
            return
        }
        serviceStarted = true
        syncJob = scope.launch { ScheduleSyncLoop(this@ScheduleService).run(this) }
    }

    private fun stopBleScan() {
        stopService(Intent(this, BPService::class.java))
        stopService(Intent(this, BGService::class.java))
    }

    private fun startInForeground() {
        val appName = getString(R.string.common_app_name)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_MIN))
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_notification)
            .setContentTitle(appName)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(FOREGROUND_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(FOREGROUND_ID, notification)
        }
    }

    companion object {
        /** "type" extra of the periodic alarm reset (sync loop, five-minute wake-up, BLE). */
        const val TYPE_SCHEDULE_SETTING = 4

        /** "type" extra that only cancels the alarms of the "account" extra (log out, log in). */
        const val TYPE_CANCEL_ACCOUNT = 6

        private const val CHANNEL_ID = "ScheduleService"
        private const val FOREGROUND_ID = 7777
        private const val DAY_MILLIS = 24 * 60 * 60 * 1000L
        private const val FIVE_MINUTES_MILLIS = 5 * 60 * 1000L

        private val gmtZero: TimeZone
            get() = TimeZone.getTimeZone(Global.GMT_ZERO)

        /**
         * Type 6 cancels every alarm of the "account" extra. Any other type (3 after an alarm
         * rang, 5 after a login or a new schedule list, TYPE_SCHEDULE_SETTING) cancels and sets
         * again the alarms of the logged-in account.
         */
        fun settingSchedules(intent: Intent, context: Context) {
            val account = intent.getStringExtra("account") ?: StorageInteractor.getInstance().readLoginAccount()
            setAlarmAllSchedule(context, account, true)
            if (intent.getIntExtra("type", TYPE_SCHEDULE_SETTING) != TYPE_CANCEL_ACCOUNT) {
                setAlarmAllSchedule(context, account, false)
            }
        }

        /**
         * Cancels (cancel true) or sets the alarm of every schedule of the account: saved ones and
         * local additions, without local deletions.
         */
        fun setAlarmAllSchedule(context: Context, account: String?, cancel: Boolean) {
            val schedules = StorageInteractor.getInstance().readSchedulesAllSync(account, JSONArray(), true, false)
            for (i in 0 until schedules.length()) {
                val schedule = schedules.optJSONObject(i) ?: continue
                if (cancel) {
                    serviceCancelSchedule(context, schedule)
                } else {
                    serviceSetSchedule(context, schedule)
                }
            }
        }

        /**
         * Sets the schedule's alarm: the next 15-minute step of a due dose that is neither taken
         * nor skipped (status = steps since the dose time, 8 at most), otherwise the next dose
         * time with status 0.
         */
        fun serviceSetSchedule(context: Context, schedule: JSONObject) {
            val storage = StorageInteractor.getInstance()
            if (!storage.hasScheduleTimeValue(schedule)) {
                return
            }
            val now = System.currentTimeMillis()
            val uuid = storage.optUuid(schedule)
            var doseTime = findScheduleToDismiss(now, schedule)
            if (doseTime == 0L) {
                return
            }
            var step = 0
            if (isDoseDone(schedule, uuid, doseTime, false) || isDoseDone(schedule, uuid, doseTime, true)) {
                doseTime = findScheduleToDismissForNextTime(now, schedule)
            } else if (doseTime <= now) {
                step = minOf((now - doseTime) / Global.TIME_MILLIS_RULE_INTERVAL + 1,
                    (Global.TIME_MILLIS_RULE_EXPIRED / Global.TIME_MILLIS_RULE_INTERVAL).toLong()).toInt()
            }
            val triggerTime = doseTime + step * Global.TIME_MILLIS_RULE_INTERVAL.toLong()

            val devices = storage.combineDisplayJSONArrayByUuid(storage.readDevicesSaveSync() ?: JSONArray(),
                storage.readDevicesLocalSync() ?: JSONArray())
            val device = devices.optJSONObject(storage.findPositionByUuid(devices, storage.optDeviceId(schedule))) ?: JSONObject()

            val intent = Intent(context, NotificationReceiver::class.java)
                .putExtra("id", uuid)
                .putExtra("frequence", storage.optPeriod(schedule))
                .putExtra("weekday", storage.optWeekday(schedule))
                .putExtra("schedule_time", storage.optScheduleTime(schedule))
                .putExtra("device_name", storage.optName(device))
                .putExtra("schedule_object", schedule.toString())
                .putExtra("status", step)
            val pendingIntent = PendingIntent.getBroadcast(context, uuid.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent)
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent)
            }
        }

        /** Cancels the schedule's alarm, if one is set. */
        fun serviceCancelSchedule(context: Context, schedule: JSONObject?) {
            if (schedule == null) {
                return
            }
            val pendingIntent = PendingIntent.getBroadcast(context,
                StorageInteractor.getInstance().optUuid(schedule).hashCode(),
                Intent(context, NotificationReceiver::class.java),
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE) ?: return
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pendingIntent)
            pendingIntent.cancel()
        }

        /** Wakes FiveMinuteWakeUpReceiver five minutes from now (inexact, also in Doze). */
        fun setAlarmNextFiveMinutes(context: Context) {
            val triggerTime = System.currentTimeMillis() + FIVE_MINUTES_MILLIS
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, fiveMinutesIntent(context))
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, fiveMinutesIntent(context))
            }
        }

        private fun cancelAlarmNextFiveMinutes(context: Context) {
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(fiveMinutesIntent(context))
        }

        private fun fiveMinutesIntent(context: Context): PendingIntent =
            PendingIntent.getBroadcast(context, 0, Intent(context, FiveMinuteWakeUpReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        /**
         * Records a dose: status "0" taken or "2" skipped, at logTime, for the dose at doseTime.
         * The schedule status becomes finish or skip, and the alarm moves to the next dose.
         * sendNow posts the record (ConnectEvent queues it when that fails); otherwise it is only
         * queued, for a caller that uploads the queue itself. fromBackground (notification
         * action, pill box) also clears the dose notification and tells a running Main to
         * refresh.
         */
        fun doseTakenProcess(context: Context, logTime: Long, doseTime: Long, schedule: JSONObject,
                             status: String, fromBackground: Boolean, sendNow: Boolean) {
            val storage = StorageInteractor.getInstance()
            val uuid = storage.optUuid(schedule)
            val deviceId = storage.optDeviceId(schedule)
            storage.editScheduleStatusByScheduleIdSync(uuid,
                if (status == Global.STATUS_SELF_DOSE_SKIP) storage.scheduleStatusSkipKey else storage.scheduleStatusFinishKey,
                doseTime)
            if (sendNow) {
                ConnectEvent.getInstance().addEatHistory(context, storage.readLoginToken(), status, logTime, doseTime,
                    uuid, deviceId, fromBackground, null)
            } else {
                // The queue holds seconds, as ConnectEvent.addEatHistory queues them.
                val record = JSONObject()
                storage.putDeviceId(record, deviceId)
                storage.putScheduleId(record, uuid)
                storage.putEatHistoryStatus(record, status)
                storage.putEatHistoryLogTime(record, logTime / 1000L)
                storage.putEatHistoryScheduleTime(record, doseTime / 1000L)
                storage.writeScheduleEatHistorySync((storage.readScheduleEatHistorySync() ?: JSONArray()).put(record))
            }
            serviceSetSchedule(context, schedule)
            if (fromBackground) {
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(uuid, 0)
                context.sendBroadcast(Intent(Global.MY_REFRESH_SCHEDULE_NOTIFICATION).setPackage(context.packageName))
            }
        }

        /**
         * Sends the offline queues (devices and chamber openings, schedules, pills and doses,
         * wrong pills, user settings). The first two run on the calling thread, which must not be
         * the main thread.
         */
        fun uploadUnsyncDataToServer(context: Context) {
            val connectEvent = ConnectEvent.getInstance()
            connectEvent.sendDeviceSync(context)
            connectEvent.sendScheduleAndPillAndEatHistorySync(context)
            connectEvent.sendUnSyncSelfWrongPillAsync(context, null)
            connectEvent.sendUnSyncUserSettingsAsync(context, null)
        }

        /**
         * Uploads the offline queues, then reloads devices and schedules from the server; the
         * schedule reload stores the list and resets the alarms. The token is read for the reload
         * only, after the uploads: sign-in stores it asynchronously just before calling this.
         */
        fun syncDataWithServer(context: Context) {
            Thread {
                uploadUnsyncDataToServer(context)
                Handler(Looper.getMainLooper()).post {
                    val token = StorageInteractor.getInstance().readLoginToken()
                    ConnectEvent.getInstance().getAllDevices(context, token, false, null)
                    ConnectEvent.getInstance().getAllSchedules(context, token, false, null)
                }
            }.start()
        }

        /** Fetches the user settings and stores them when the server sends any. */
        fun getUserSettingData(context: Context) {
            val storage = StorageInteractor.getInstance()
            ConnectEvent.getInstance().getUserSettings(context, storage.readLoginToken(),
                Handler(Looper.getMainLooper(), Handler.Callback { msg ->
                    val settings = msg.obj
                    if (settings is JSONObject && settings.length() > 0) {
                        storage.writeUserSettingSync(settings)
                    }
                    false
                }))
        }

        /**
         * Follows a Bluetooth state change for the given pill box, or for every pill box of the
         * account when address is null: STATE_ON connects, any other state marks it not enabled.
         */
        fun tallavoBLEConnect(context: Context, address: String?, name: String?, state: Int) {
            val ble = TallavoBLE.getInstance()
            val boxes = ArrayList<Pair<String, String?>>()
            if (address != null) {
                boxes.add(Pair(address, name))
            } else {
                val storage = StorageInteractor.getInstance()
                val devices = storage.combineDisplayJSONArrayByUuid(storage.readDevicesSaveSync() ?: JSONArray(),
                    storage.readDevicesLocalSync() ?: JSONArray())
                for (i in 0 until devices.length()) {
                    val device = devices.optJSONObject(i) ?: continue
                    boxes.add(Pair(storage.optAddress(device), storage.optName(device)))
                }
            }
            for ((boxAddress, boxName) in boxes) {
                if (state == BluetoothAdapter.STATE_ON) {
                    ble.connect(context, boxAddress, boxName, false)
                } else {
                    ble.setDeviceState(boxAddress, TallavoBLE.STATE_NOT_ENABLED, true)
                }
            }
        }

        /**
         * When the time zone or language differs from the stored one, sends both with the profile
         * and stores them once the server accepted them. The callback runs when a language stored
         * earlier has changed.
         */
        fun checkLocalTimeZoneAndLanguage(context: Context, timeZoneGMT: String, localeId: String,
                                          languageChangeCallback: Runnable?) {
            val storage = StorageInteractor.getInstance()
            val storedLanguage = storage.readLanguageSync() ?: ""
            if (timeZoneGMT == storage.readTimeZoneSync() && localeId == storedLanguage) {
                return
            }
            // updateProfile adds the current time zone and locale to the fields, all left null.
            ConnectEvent.getInstance().updateProfile(context, storage.readLoginToken(), null, null, null, null,
                null, null, null, null, null, null, null,
                Handler(Looper.getMainLooper(), Handler.Callback { msg ->
                    if (msg.what == 1) {
                        storage.writeTimeZoneSync(timeZoneGMT)
                        storage.writeLanguageSync(localeId)
                        if (storedLanguage.isNotEmpty() && storedLanguage != localeId) {
                            languageChangeCallback?.run()
                        }
                    }
                    false
                }))
        }

        /** The zone's current offset as "GMT+08:00" or "GMT-05:30". */
        fun getTimeZoneOffsetGMT(timeZoneId: String): String {
            val offset = TimeZone.getTimeZone(timeZoneId).getOffset(System.currentTimeMillis())
            val minutes = abs(offset) / 60000
            return String.format(Locale.US, "GMT%s%02d:%02d", if (offset < 0) "-" else "+", minutes / 60, minutes % 60)
        }

        /**
         * Calendar day of time in zone to minus the one in zone from: -1, 0 or 1. For example
         * 23:00 UTC is the next day at GMT+08:00, so (t, GMT, GMT+08:00) gives 1.
         */
        fun getDayOffsetByTimeZone(time: Long, from: TimeZone, to: TimeZone): Int =
            ((time + to.getOffset(time)).floorDiv(DAY_MILLIS) - (time + from.getOffset(time)).floorDiv(DAY_MILLIS)).toInt()

        /** Moves every weekday digit (0 Sunday to 6 Saturday) by offset days; other characters stay. */
        fun getWeekdayOffsetByTimeZone(offset: Int, weekdays: String): String =
            weekdays.map { if (it in '0'..'6') '0' + ((it - '0' + offset) % 7 + 7) % 7 else it }.joinToString("")

        /** Weekday digits of zone from turned into those of zone to, at the time of day of time. */
        fun getWeekdayOffsetByTimeZone(time: Long, from: TimeZone, to: TimeZone, weekdays: String): String =
            getWeekdayOffsetByTimeZone(getDayOffsetByTimeZone(time, from, to), weekdays)

        /** Same as the 7-argument form from now; a null zone means GMT+00:00, the stored one. */
        fun findTime(timeZone: TimeZone?, period: Int, weekday: String, time: String, previous: Int): Long {
            val now = System.currentTimeMillis()
            return findTime(period, weekday, time, timeZone ?: gmtZero, now, now, previous)
        }

        /**
         * A dose time of the schedule ("HH:mm" on the weekday digits in timeZone; period 1 or no
         * weekday means every day), searched day by day from the calendar day of from: previous 0
         * gives the first one at or after now, any other value the last one at or before now. 0
         * when no weekday digit is valid. An unreadable time counts as 00:00.
         */
        fun findTime(period: Int, weekday: String, time: String, timeZone: TimeZone, from: Long, now: Long,
                     previous: Int): Long {
            val fields = time.split(":")
            val hour = fields[0].trim().toIntOrNull() ?: 0
            val minute = fields.getOrNull(1)?.trim()?.toIntOrNull() ?: 0
            val days = weekday.filter { it in '0'..'6' }
            val everyDay = period == 1 || weekday.isBlank()
            val calendar = Calendar.getInstance(timeZone)
            calendar.timeInMillis = from
            for (i in 0..7) {
                calendar.set(Calendar.HOUR_OF_DAY, hour)
                calendar.set(Calendar.MINUTE, minute)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                // DAY_OF_WEEK runs from 1 (Sunday) to 7, the digits from 0 (Sunday) to 6.
                val dayMatches = everyDay || days.contains('0' + (calendar.get(Calendar.DAY_OF_WEEK) - 1))
                val candidate = calendar.timeInMillis
                if (dayMatches && (if (previous == 0) candidate >= now else candidate <= now)) {
                    return candidate
                }
                calendar.add(Calendar.DAY_OF_MONTH, if (previous == 0) 1 else -1)
            }
            return 0L
        }

        /**
         * The dose that an action at now applies to: the last dose time if it is at most 2 h
         * (TIME_MILLIS_RULE_EXPIRED) old, otherwise the next one, which is at most 2 h ahead
         * when its window (TIME_MILLIS_RULE_BEGIN) is open.
         */
        fun findScheduleToDismiss(now: Long, schedule: JSONObject): Long {
            val storage = StorageInteractor.getInstance()
            val period = storage.optIntPeriod(schedule)
            val weekday = storage.optWeekday(schedule)
            val time = storage.optScheduleTime(schedule)
            val last = findTime(period, weekday, time, gmtZero, now, now, 1)
            if (last != 0L && now - last <= Global.TIME_MILLIS_RULE_EXPIRED) {
                return last
            }
            return findTime(period, weekday, time, gmtZero, now, now, 0)
        }

        /** The dose time after the one findScheduleToDismiss gives. */
        fun findScheduleToDismissForNextTime(now: Long, schedule: JSONObject): Long {
            val storage = StorageInteractor.getInstance()
            val after = findScheduleToDismiss(now, schedule) + 1
            return findTime(storage.optIntPeriod(schedule), storage.optWeekday(schedule), storage.optScheduleTime(schedule),
                gmtZero, after, after, 0)
        }

        /** The dose time nearest to the pill box opening, before or after it. */
        fun findScheduleToDismissForTallavo(openTime: Long, schedule: JSONObject): Long {
            val storage = StorageInteractor.getInstance()
            val period = storage.optIntPeriod(schedule)
            val weekday = storage.optWeekday(schedule)
            val time = storage.optScheduleTime(schedule)
            val last = findTime(period, weekday, time, gmtZero, openTime, openTime, 1)
            val next = findTime(period, weekday, time, gmtZero, openTime, openTime, 0)
            return if (last != 0L && (next == 0L || openTime - last <= next - openTime)) last else next
        }

        /** Whether the last dose time up to now is recorded as taken, in history or status. */
        fun isScheduleFinish(schedule: JSONObject, uuid: String, period: Int, weekday: String, time: String): Boolean {
            val now = System.currentTimeMillis()
            return isDoseDone(schedule, uuid, findTime(period, weekday, time, gmtZero, now, now, 1), false)
        }

        /** Whether the last dose time up to now is recorded as skipped, in history or status. */
        fun isScheduleSkipped(schedule: JSONObject, uuid: String, period: Int, weekday: String, time: String): Boolean {
            val now = System.currentTimeMillis()
            return isDoseDone(schedule, uuid, findTime(period, weekday, time, gmtZero, now, now, 1), true)
        }

        private fun isDoseDone(schedule: JSONObject, uuid: String, doseTime: Long, skipped: Boolean): Boolean {
            val storage = StorageInteractor.getInstance()
            val status = storage.readScheduleStatusSync() ?: JSONObject()
            return if (skipped) {
                storage.isMatchScheduleAlreadyExistInDoseHistoryIsSkipped(schedule, uuid, doseTime)
                        || (storage.isScheduleStatusSkip(status, uuid) && storage.isMatchScheduleStatusTimeSerial(status, uuid, doseTime))
            } else {
                storage.isMatchScheduleAlreadyExistInDoseHistory(schedule, uuid, doseTime)
                        || (storage.isScheduleStatusFinish(status, uuid) && storage.isMatchScheduleStatusTimeSerial(status, uuid, doseTime))
            }
        }
    }
}
