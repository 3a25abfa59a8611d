/*
 * Turns tallavo broadcasts into app actions: real-time and stored chamber openings, alarm lists
 * and firmware-update notices arrive through onReceive and are selected by the msg_what extra.
 * Each chamber opening goes through handleChamberOpen, which builds a main-looper Handler for
 * user-facing output and starts a background ChamberOpenTask thread for all storage and network
 * work. That thread names the opened tallavo, records or queues the opening, then compares it with
 * the saved schedules to mark a dose taken or raise the wrong-pill alarm. sendNotification is the
 * shared path for every system notification posted here, and the two upload helpers retry queued
 * records against the server.
 */
package com.velvivio.tallavo.receiver

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.PowerManager
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import app.ble.notify.FirmwareUpdateNotifier
import app.ble.notify.IntentBroadcaster
import app.ble.notify.ScheduleSettingsTask

import com.flyingwing.android.graphics.ImageProcessor
import com.flyingwing.android.net.NetworkAccess
import com.flyingwing.android.util.Utils
import com.velvivio.tallavo.Global
import com.velvivio.tallavo.R
import com.velvivio.tallavo.peldeza.bluetooth.le.Liif7AlarmData
import com.velvivio.tallavo.peldeza.bluetooth.le.Liif7BleApi
import com.velvivio.tallavo.peldeza.bluetooth.le.Liif7KeyData
import com.velvivio.tallavo.model.connect.ConnectAssign
import com.velvivio.tallavo.model.connect.ConnectEvent
import com.velvivio.tallavo.model.connect.TallavoBLE
import com.velvivio.tallavo.model.storage.StorageInteractor
import com.velvivio.tallavo.service.ScheduleService
import com.velvivio.tallavo.view.First

import org.json.JSONObject

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Takes tallavo events as broadcasts. msg_what selects the event, msg_obj holds the serializable
 * payload, and msg_arg1 the device hash id.
 */
class TallavoBLEReceiver : BroadcastReceiver() {

    /**
     * Runs on the main thread for each delivered broadcast; the heavy work is handed to a
     * background thread so this method can return quickly.
     */
    override fun onReceive(context: Context, intent: Intent) {
        // The Message only holds what, obj and arg1 read from the extras and is never sent to a
        // Handler. A missing msg_what reads as 0.
        val message = Message.obtain()
        message.what = intent.getIntExtra("msg_what", 0)
        message.obj = intent.getSerializableExtra("msg_obj")
        when (message.what) {
            // chamber opened, reported in real time
            Liif7BleApi.MSG_KEY -> {
                // Any payload that is not a Liif7KeyData is ignored. arg1 is read only inside each
                // branch, so the device hash id is 0 when the extra is absent.
                if (message.obj is Liif7KeyData) {
                    val keyData = message.obj as Liif7KeyData
                    message.arg1 = intent.getIntExtra("msg_arg1", 0)
                    // false marks a real-time opening, so a schedule mismatch found later can
                    // still raise the wrong-pill alarm.
                    handleChamberOpen(context, message.arg1, keyData.timeMilliSec, keyData.chamberStatus, false)
                }
            }
            // chamber openings stored on the tallavo
            Liif7BleApi.MSG_HISTORY_DATA -> {
                // Only the List type is checked here; each element is cast to Liif7KeyData as it
                // is read.
                if (message.obj is List<*>) {
                    message.arg1 = intent.getIntExtra("msg_arg1", 0)
                    val keyDataList = message.obj as List<Liif7KeyData>
                    var i = 0
                    val size = keyDataList.size
                    while (i < size) {
                        val keyData = keyDataList.get(i)
                        // true marks each record as stored history, so none of them raises the
                        // wrong-pill alarm. Each record starts its own background thread.
                        handleChamberOpen(context, message.arg1, keyData.timeMilliSec, keyData.chamberStatus, true)
                        i++
                    }
                    // handleChamberOpen only starts a thread and returns, so the tallavo history
                    // is cleaned before those records are uploaded or queued. An empty list sends
                    // no clean request.
                    if (size > 0) {
                        TallavoBLE.getInstance().cleanHistoryRecord(message.arg1)
                    }
                }
            }
            Liif7BleApi.MSG_ALARM_DATA -> {
                if (message.obj is List<*>) {
                    val alarmDataList = message.obj as List<Liif7AlarmData>
                    var i = 0
                    val size = alarmDataList.size
                    while (i < size) {
                        val alarmData = alarmDataList.get(i)
                        i++
                    }
                }
            }
            TallavoBLE.MSG_DEVICE_NEW_FW_AVAILABLE -> {
                // A payload that is not a String is ignored.
                if (message.obj is String) {
                    val payload = message.obj as String
                    // The payload is parsed as JSON here, on the receiver's thread. The notifier
                    // runs 2000 ms later on the main looper and gets this receiver, the context
                    // and the parsed update.
                    val update = JSONObject(payload)
                    val looper = Looper.getMainLooper()
                    Handler(looper).postDelayed(FirmwareUpdateNotifier(this, context, update), 2000)
                }
            }
        }
    }

    // Maps the first open chamber to its weekday number; the chambers are in reverse order.
    private fun getScheduleWeekdayFromChamber(chambers: BooleanArray): String? {
        // indexOfFirst returns -1 when no chamber is open, which falls to the null branch.
        // Example: [false, false, true, ...] gives index 2 and weekday "4". When several chambers
        // are open, only the first one counts.
        val chamberIndex = chambers.indexOfFirst { it }
        return when (chamberIndex) {
            0 -> "6"
            1 -> "5"
            2 -> "4"
            3 -> "3"
            4 -> "2"
            5 -> "1"
            6 -> "0"
            else -> null
        }
    }

    /**
     * Posts one notification and briefly wakes the screen. A non-empty tag cancels the earlier
     * notification with the same tag and id before posting, so the new one replaces it. An empty
     * tag uses the current time as the tag, so repeated calls with the same id stack instead of
     * replacing each other.
     */
    fun sendNotification(context: Context, channelId: String, iconResId: Int, `when`: Long,
            pendingIntent: PendingIntent, builderChannelId: String, contentTitle: String, contentText: String,
            notificationId: Int, tag: String) {
        val userVisibleChannelName: CharSequence = context.getString(R.string.common_app_name)
        // Below API N the importance stays IMPORTANCE_NONE. The channel that uses it is only
        // created on API O and above, where the value is always IMPORTANCE_HIGH.
        var importance = NotificationManager.IMPORTANCE_NONE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            importance = NotificationManager.IMPORTANCE_HIGH
        }
        // The launcher bitmap is loaded again on every call and used as the large icon.
        val androidIcon = ImageProcessor.getRawBitmap(context.resources, R.mipmap.ic_launcher, 1)
        // The builder starts with builderChannelId; on API O and above, setChannelId below
        // replaces it with channelId. Every caller in this class passes the same string for both.
        val androidNotificationBuilder = NotificationCompat.Builder(context, builderChannelId)
        androidNotificationBuilder.setTicker(null)
        androidNotificationBuilder.setContentTitle(contentTitle)
        androidNotificationBuilder.setContentText(contentText)
        androidNotificationBuilder.setContentInfo(null)
        androidNotificationBuilder.setColor(ContextCompat.getColor(context, R.color.ThemeColor))
        androidNotificationBuilder.setSmallIcon(R.drawable.ic_launcher_notification)
        androidNotificationBuilder.setLargeIcon(androidIcon)
        androidNotificationBuilder.setWhen(`when`)
        androidNotificationBuilder.setStyle(NotificationCompat.BigTextStyle().bigText(contentText))
        androidNotificationBuilder.setContentIntent(pendingIntent)
        androidNotificationBuilder.setAutoCancel(true)
        androidNotificationBuilder.setDefaults(Notification.DEFAULT_ALL)
        // VISIBILITY_PRIVATE with a null public version makes the system conceal the content on a
        // secure lock screen.
        androidNotificationBuilder.setVisibility(Notification.VISIBILITY_PRIVATE)
        androidNotificationBuilder.setPublicVersion(null)
        val androidNotificationManager = context.applicationContext.getSystemService(
                Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every call; creating a channel whose id already exists does not add a second
            // channel.
            val channel = NotificationChannel(channelId, userVisibleChannelName, importance)
            androidNotificationBuilder.setChannelId(channelId)
            androidNotificationManager.createNotificationChannel(channel)
        }
        if (tag.length > 0) {
            androidNotificationManager.cancel(tag, notificationId)
            androidNotificationManager.notify(tag, notificationId, androidNotificationBuilder.build())
        } else {
            androidNotificationManager.notify(
                    System.currentTimeMillis().toString(), notificationId,
                    androidNotificationBuilder.build()
            )
        }
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // ACQUIRE_CAUSES_WAKEUP turns the screen on as the notification arrives. The 3000 ms
        // timeout passed to acquire releases the lock on its own, so no release call follows.
        val wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "Velvivio_BLEReceiver::lock"
        )
        wakeLock.acquire(3000)
    }

    /**
     * deviceHashId is the device hash id from msg_arg1. isHisotry marks records read back from the
     * tallavo's stored history, which never raise the wrong-pill alarm. A null chamber list does
     * nothing.
     */
    fun handleChamberOpen(context: Context, deviceHashId: Int, chamberOpenTime: Long, dataChamberList: BooleanArray?, isHisotry: Boolean) {
        // The time is taken once, up front, so the future-time check compares against the moment
        // of receipt.
        val currentTime = System.currentTimeMillis()
        // When the chamber list is null or the record is rejected, the call returns without
        // starting anything.
        if (null != dataChamberList) {
            // contentToString gives text such as "[false, true, false]", so the contains check
            // passes when any chamber is true.
            val chamberStatesText = dataChamberList.contentToString()
            // only records with an open chamber, dated after 2010-01-01 and not in the future
            if (chamberStatesText.contains("true") && chamberOpenTime > 1262304000000L && chamberOpenTime <= currentTime) {
                // This Handler runs on the main looper and turns a message from the background
                // thread into user-facing output. what carries the char code of the weekday digit
                // and obj the tallavo name. Returning false lets the Handler's own handleMessage
                // run as well.
                val handler = Handler(Looper.getMainLooper(), object : Handler.Callback {
                    override fun handleMessage(msg: Message): Boolean {
                        val resources = context.resources
                        // Turns the char code back into its digit, e.g. 51 becomes "3", then swaps
                        // that single digit for its localized weekday string; "0" maps to
                        // common_week_7.
                        var weekNumber = Character.valueOf(msg.what.toChar()).toString()
                        weekNumber = weekNumber.replace("1", resources.getString(R.string.common_week_1))
                        weekNumber = weekNumber.replace("2", resources.getString(R.string.common_week_2))
                        weekNumber = weekNumber.replace("3", resources.getString(R.string.common_week_3))
                        weekNumber = weekNumber.replace("4", resources.getString(R.string.common_week_4))
                        weekNumber = weekNumber.replace("5", resources.getString(R.string.common_week_5))
                        weekNumber = weekNumber.replace("6", resources.getString(R.string.common_week_6))
                        weekNumber = weekNumber.replace("0", resources.getString(R.string.common_week_7))
                        val now = System.currentTimeMillis()
                        val openTime = Calendar.getInstance()
                        openTime.setTimeInMillis(chamberOpenTime)
                        val dateControl = DateFormat.getDateInstance()
                        val sdfDate = SimpleDateFormat(resources.getString(R.string.common_date_format_string_time), Locale.getDefault())
                        val formattedOpenTime = sdfDate.format(openTime.getTime())
                        // In the background the user gets a system notification that opens First.
                        // In the foreground a toast shows the same opening, with the tallavo name.
                        if (!Global.isAppForeground(context.applicationContext)) {
                            val mainIntent = Intent(context.applicationContext, First::class.java)
                            mainIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            // The request code is the current time cut to an Int, so calls made in
                            // different milliseconds create separate PendingIntents.
                            // FLAG_CANCEL_CURRENT replaces one that matches.
                            val pendingIntent: PendingIntent = PendingIntent.getActivity(context,
                                    System.currentTimeMillis().toInt(), mainIntent, PendingIntent.FLAG_CANCEL_CURRENT)
                            val contentTitle = msg.obj as String
                            val contentText: String = context.getString(R.string.schedule_tallavo_opened, weekNumber)
                            // The notification text gets the formatted opening time in
                            // parentheses, and the title is the tallavo name from msg.obj.
                            val contentInfo: String = "$contentText ($formattedOpenTime)"
                            // The empty tag makes sendNotification use a timestamp tag, so each
                            // opening gets its own notification under id 3333.
                            sendNotification(context, "NOTIFICATION_ACTION_DOSE_STATUS",
                                    R.drawable.tallavo_status_connected, now, pendingIntent,
                                    "NOTIFICATION_ACTION_DOSE_STATUS", contentTitle, contentInfo, 3333, "")
                        } else {
                            var contentInfo: String = context.getString(R.string.schedule_tallavo_chamber_push,
                                    msg.obj, weekNumber
                            )
                            contentInfo = "$contentInfo ($formattedOpenTime)"
                            Toast.makeText(context, contentInfo, Toast.LENGTH_LONG).show()
                        }
                        return false
                    }
                })
                // Everything inside runs off the main thread: storage reads are synchronous and
                // the uploads wait for network replies. The thread works in order through naming,
                // recording and schedule matching.
                Thread(object : ChamberOpenTask(context) {
                    override fun run() {
                        // A chamber list that maps to no weekday ends the thread before anything
                        // is shown or stored.
                        val weekNumber = getScheduleWeekdayFromChamber(dataChamberList)
                        if (weekNumber.isNullOrEmpty()) {
                            return
                        }
                        // show the name of the connected tallavo that was opened
                        run {
                            // Saved devices are searched first, then local ones, and entries
                            // marked as locally deleted are skipped. A device matches when the
                            // hash id of its connected address equals deviceHashId. At most one
                            // message is sent, and none when no device matches.
                            val sql = StorageInteractor.getInstance()
                            val arryDevicesSave = sql.readDevicesSaveSync()
                            val arryDevicesLocal = sql.readDevicesLocalSync()
                            var jsonObject: JSONObject?
                            var macAddress: String?
                            var isMessageSent = false
                            for (i in 0 until arryDevicesSave.length()) {
                                jsonObject = arryDevicesSave.optJSONObject(i)
                                if (jsonObject != null && !sql.isAppDefineTypeLocalDelete(jsonObject)) {
                                    macAddress = sql.optAddress(jsonObject)
                                    val hashId = TallavoBLE.getInstance().getConnectedDeviceHashId(macAddress)
                                    if (hashId == deviceHashId) {
                                        val msg = Message.obtain(handler)
                                        // Only the first character is sent, as its char code;
                                        // getScheduleWeekdayFromChamber only returns single-digit
                                        // strings, and null or empty values ended the thread
                                        // above.
                                        msg.what = weekNumber[0].code
                                        msg.obj = sql.optName(jsonObject)
                                        handler.sendMessage(msg)
                                        isMessageSent = true
                                        break
                                    }
                                }
                            }
                            if (!isMessageSent) {
                                var jsonObject1: JSONObject?
                                var macAddress1: String?
                                for (i in 0 until arryDevicesLocal.length()) {
                                    jsonObject1 = arryDevicesLocal.optJSONObject(i)
                                    if (jsonObject1 != null && !sql.isAppDefineTypeLocalDelete(jsonObject1)) {
                                        macAddress1 = sql.optAddress(jsonObject1)
                                        val hashId = TallavoBLE.getInstance().getConnectedDeviceHashId(macAddress1)
                                        if (hashId == deviceHashId) {
                                            val msg1 = Message.obtain(handler)
                                            msg1.what = weekNumber[0].code
                                            msg1.obj = sql.optName(jsonObject1)
                                            handler.sendMessage(msg1)
                                            break
                                        }
                                    }
                                }
                            }
                        }
                        // record the chamber opening
                        run {
                            // When a saved device has a matching hash id, the opening goes to the
                            // server through ConnectEvent and the queued openings are then
                            // retried. Otherwise the queued openings are retried first, and this
                            // opening is appended to the local queue under the uuid of the
                            // matching local device.
                            val storage = StorageInteractor.getInstance()
                            val mArryDevices = storage.readDevicesSaveSync()
                            val mArryDevicesLocal = storage.readDevicesLocalSync()
                            var jsonObject: JSONObject?
                            var macAddress: String?
                            var isSentToServer = false
                            for (i in 0 until mArryDevices.length()) {
                                jsonObject = mArryDevices.optJSONObject(i)
                                if (jsonObject != null) {
                                    val jInfo = jsonObject
                                    macAddress = storage.optAddress(jInfo)
                                    // This step uses getDeviceHashId instead of the
                                    // connected-device lookup used for naming. It does not skip
                                    // saved entries marked as locally deleted.
                                    val hashId = TallavoBLE.getInstance().getDeviceHashId(macAddress)
                                    if (hashId == deviceHashId) {
                                        val connectEvent = ConnectEvent.getInstance()
                                        val token = storage.readLoginToken()
                                        val uuid = storage.optUuid(jInfo)
                                        connectEvent.openChamberHistory(context, token, chamberOpenTime, weekNumber, uuid)
                                        uploadDevicePushHistory(context)
                                        isSentToServer = true
                                        break
                                    }
                                }
                            }
                            if (!isSentToServer) {
                                uploadDevicePushHistory(context)
                                // pushHistoryCount is read after the retry, so the length check
                                // below only reacts to an entry added in this loop.
                                val aryPushHistory = storage.readDevicePushHistorySync()
                                val pushHistoryCount = aryPushHistory.length()
                                for (i in 0 until mArryDevicesLocal.length()) {
                                    jsonObject = mArryDevicesLocal.optJSONObject(i) ?: continue
                                    if (storage.isAppDefineTypeLocalDelete(jsonObject)) {
                                        continue
                                    }
                                    macAddress = storage.optAddress(jsonObject)
                                    val hashId = TallavoBLE.getInstance().getDeviceHashId(macAddress)
                                    if (hashId == deviceHashId) {
                                        val uuid: String = storage.optUuid(jsonObject)
                                        try {
                                            val jPushHistory = JSONObject()
                                            storage.putDeviceId(jPushHistory, uuid)
                                            // The queue stores the open time in seconds: an
                                            // opening at 1234567 ms is stored as 1234.
                                            storage.putPushHistoryOpenTime(jPushHistory, chamberOpenTime / 1000)
                                            storage.putPushHistoryNumber(jPushHistory, weekNumber)
                                            aryPushHistory.put(jPushHistory)
                                        } catch (e: Exception) {
                                            // the opening is not stored when the entry cannot be built
                                        }
                                        break
                                    }
                                }
                                // The queue is written back only when an entry was appended. When
                                // no local device matches, nothing is written.
                                if (aryPushHistory.length() > pushHistoryCount) {
                                    storage.writeDevicePushHistorySync(aryPushHistory)
                                }
                            }
                        }
                        // Schedule matching reads the schedule status map, the saved schedules,
                        // and a device list that combines saved and local entries by uuid.
                        val storage = StorageInteractor.getInstance()
                        val scheduleStatusHashMap = storage.readScheduleStatusSync()
                        val mArryDevices = storage.readDevicesSaveSync()
                        val mArryDevicesLocal = storage.combineDisplayJSONArrayByUuid(mArryDevices, storage.readDevicesLocalSync())
                        val aryDoses = storage.readSchedulesSaveSync()
                        // The position is looked up in the saved list and then used to read the
                        // combined list. A value of -1 means the device address is not saved, and
                        // then no schedule is checked.
                        val positionInDevicesArray: Int = storage.findPositionByAddress(mArryDevices, TallavoBLE.getInstance().getDeviceAddress(deviceHashId))

                        if (positionInDevicesArray > -1) {
                            val j: JSONObject? = mArryDevicesLocal.optJSONObject(positionInDevicesArray)
                            if (null != j) {
                                var i: Int = 0
                                val size = aryDoses.length()
                                while (i < size) {
                                    val s: JSONObject? = aryDoses.optJSONObject(i)
                                    if (null == s) {
                                        i++
                                        continue
                                    }
                                    // toDismiss is the schedule time that ScheduleService picks
                                    // for this opening. pastHours is how far the opening lies
                                    // after it, and is negative when the opening comes first.
                                    var toDismiss: Long = ScheduleService.findScheduleToDismissForTallavo(chamberOpenTime, s)
                                    val pastHours: Long = chamberOpenTime - toDismiss
                                    // The window is TIME_MILLIS_RULE_BEGIN to
                                    // TIME_MILLIS_RULE_EXPIRED, 7,200,000 ms on either side. An opening 7,300,000 ms after the scheduled time
                                    // resets toDismiss to 0, so that schedule is not matched.
                                    if ((pastHours < Global.TIME_MILLIS_RULE_BEGIN) || (pastHours > Global.TIME_MILLIS_RULE_EXPIRED)) { //+/- 2 hours limit
                                        toDismiss = 0
                                    }

                                    // A schedule counts only when all of these hold: its window
                                    // matched, it has no dose-history entry for toDismiss, and its
                                    // status is either not finished or finished for a different
                                    // time serial.
                                    if (toDismiss > 0 && !storage.isMatchScheduleAlreadyExistInDoseHistory(s, storage.optUuid(s), toDismiss)
                                            && (!storage.isScheduleStatusFinish(scheduleStatusHashMap, storage.optUuid(s))
                                                    || !storage.isMatchScheduleStatusTimeSerial(scheduleStatusHashMap, storage.optUuid(s), toDismiss))) {
                                        val dismissCalFromTallavo = Calendar.getInstance()
                                        dismissCalFromTallavo.setTimeInMillis(toDismiss)
                                        dismissCalFromTallavo.setTimeZone(TimeZone.getDefault())
                                        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). After
                                        // the decrement a Monday gives 1, which equals the "1"
                                        // mapped from chamber index 5.
                                        var week = dismissCalFromTallavo.get(Calendar.DAY_OF_WEEK)
                                        week-- //Because Calendar.SUNDAY = 1, not 0
                                        val chamberWeekday = weekNumber.toInt()
                                        val id: String = storage.optDeviceId(s)
                                        // A dose is taken only when both the weekday and the
                                        // tallavo match. Every other in-window schedule raises the
                                        // wrong-pill alarm for real-time openings.
                                        if (week == chamberWeekday) {
                                            // The schedule's device id must be non-empty and equal
                                            // the uuid of entry j.
                                            if (id.isNotEmpty() && id == storage.optUuid(j)) {
                                                val isForeground = Global.isAppForeground(context)
                                                //send broadcast to component
                                                val localIntent = Intent(context, NotificationReceiver::class.java)
                                                // These extras describe the schedule to
                                                // NotificationReceiver, and the status asks it to
                                                // show the dose as taken.
                                                localIntent.putExtra("id", storage.optUuid(s))
                                                localIntent.putExtra("frequence", storage.optIntPeriod(s).toString())
                                                localIntent.putExtra("weekday", storage.optWeekday(s))
                                                localIntent.putExtra("schedule_time", storage.optScheduleTime(s))
                                                localIntent.putExtra("device_name", storage.optScheduleDeviceName(s))
                                                localIntent.putExtra("schedule_object", s.toString())
                                                localIntent.putExtra("is_app_in_foreground", isForeground)
                                                localIntent.putExtra("status", NotificationReceiver.STATUS_SHOW_DOSE_TAKEN)
                                                // The broadcast is delayed 500 ms on the main-looper
                                                // handler built above, while doseTakenProcess runs
                                                // straight away on this thread.
                                                val delayRunnable: IntentBroadcaster = IntentBroadcaster(this, localIntent)
                                                handler.postDelayed(delayRunnable, 500)
                                                ScheduleService.doseTakenProcess(context, chamberOpenTime, toDismiss, s, Global.STATUS_SELF_DOSE_TAKEN, true, false)

                                                val calendar = Calendar.getInstance()
                                                val year = calendar.get(Calendar.YEAR)
                                                // Calendar.MONTH starts at 0, so the + 1 gives the
                                                // usual month number: March reads as 2 and is sent
                                                // as "3". The request covers the current month, not
                                                // the month of the opening.
                                                val month = calendar.get(Calendar.MONTH) + 1
                                                uploadEatHistory()
                                                ConnectEvent.getInstance().getAllEatHistory(context, storage.readLoginToken(),
                                                        year.toString(), month.toString(), null)
                                                // The settings task runs on the main looper 5000 ms
                                                // later. The return ends the thread at the first
                                                // matched schedule, so later schedules are not
                                                // checked and the trailing upload is skipped;
                                                // uploadEatHistory has already run above.
                                                Handler(Looper.getMainLooper()).postDelayed(ScheduleSettingsTask(this), 5000)
                                                return
                                            }
                                            // This path is reached by an in-window schedule on
                                            // this weekday that belongs to a different tallavo.
                                            if (!isHisotry) {
                                                showWrongPillAlarm(storage.optUuid(s), chamberOpenTime)
                                            }
                                        } else {
                                            if (id.isNotEmpty() && id == storage.optUuid(j)) {
                                                if (!isHisotry) {
                                                    showWrongPillAlarm(storage.optUuid(s), chamberOpenTime)
                                                }
                                            } else {
                                                if (!isHisotry) {
                                                    showWrongPillAlarm(storage.optUuid(s), chamberOpenTime)
                                                }
                                            }
                                        }
                                    }
                                    i++
                                }
                            }
                        }
                        // Reached when no schedule was marked taken, including when the device is
                        // not saved or j is null.
                        uploadEatHistory()
                    }

                    // Retries every queued eat-history record with synchronous calls to
                    // ConnectAssign.addEatHistory, skipping null entries and those flagged by
                    // isAppDefineScheduleId. Records that get one of the listed status codes are
                    // removed; the rest stay queued for the next call.
                    fun uploadEatHistory() {
                        val sql = StorageInteractor.getInstance()
                        val aryEatHistory = sql.readScheduleEatHistorySync()
                        val ordinalNo = aryEatHistory.length()
                        var i = 0
                        var count = ordinalNo
                        while (i < count) {
                            val ohd: JSONObject? = aryEatHistory.optJSONObject(i)
                            if (ohd == null || sql.isAppDefineScheduleId(ohd)) {
                                i++
                                continue
                            }
                            val message: Message = ConnectAssign.addEatHistory(context, sql.readLoginToken(),
                                    sql.optEatHistoryStatus(ohd),
                                    sql.optEatHistoryLogTime(ohd),
                                    sql.optEatHistoryScheduleTime(ohd),
                                    sql.optScheduleId(ohd),
                                    sql.optDeviceId(ohd))
                            // A reply whose obj is not a ConnectionResult, or whose content is not
                            // JSON, is read as an empty object before the status code is taken
                            // from it.
                            val rmJO: JSONObject = try {
                                JSONObject((message.obj as NetworkAccess.ConnectionResult).contentString)
                            } catch (e: Exception) {
                                JSONObject()
                            }
                            val statusCode: Int = Utils.getJSONObjectInJO(rmJO, "status").optInt("code")
                            // the record is not sent again after these codes
                            if (statusCode == 1
                                    || statusCode == 7001
                                    || statusCode == 7002
                                    || statusCode == 7004) {
                                // Removing a record shifts the later ones down one index.
                                // Decrementing i and count makes the next pass read the record
                                // that moved into slot i. Example: with 3 records and index 0
                                // removed, i goes to -1 and then 0, and count to 2, so the old
                                // second record is read next.
                                aryEatHistory.remove(i)
                                --i
                                --count
                            }
                            i++
                        }
                        // Storage is rewritten only when at least one record was removed, and only
                        // then is the eat-history rate fetched again.
                        if (aryEatHistory.length() < ordinalNo) {
                            sql.writeScheduleEatHistorySync(aryEatHistory)
                            ConnectEvent.getInstance().getEatHistoryRate(context, sql.readLoginToken(), null)
                        }
                    }

                    // Runs the same retry loop for queued chamber openings through
                    // ConnectAssign.openChamberHistory. Entries flagged by isAppDefineDeviceId are
                    // skipped, and status codes 1 and 7005 remove an entry.
                    fun uploadDevicePushHistory(context: Context) {
                        val sql = StorageInteractor.getInstance()
                        val arryPushHistory = sql.readDevicePushHistorySync()
                        val ordinalNo = arryPushHistory.length()
                        var i = 0
                        var count = ordinalNo
                        while (i < count) {
                            val jdhJo: JSONObject? = arryPushHistory.optJSONObject(i)
                            if (jdhJo == null || sql.isAppDefineDeviceId(jdhJo)) {
                                i++
                                continue
                            }
                            val message: Message = ConnectAssign.openChamberHistory(context,
                                    sql.readLoginToken(),
                                    sql.optPushHistoryOpenTime(jdhJo),
                                    sql.optPushHistoryNumber(jdhJo),
                                    sql.optDeviceId(jdhJo))
                            // As with eat history, a reply that cannot be cast or parsed is read
                            // as an empty object.
                            val rmJO: JSONObject = try {
                                JSONObject((message.obj as NetworkAccess.ConnectionResult).getContentString())
                            } catch (e: Exception) {
                                JSONObject()
                            }
                            val statusCode = Utils.getJSONObjectInJO(rmJO, "status").optInt("code")
                            // the record is not sent again after these codes
                            if (statusCode == 1
                                    || statusCode == 7005) {
                                arryPushHistory.remove(i)
                                --i
                                --count
                            }
                            i++
                        }
                        // Written back only when at least one entry was removed.
                        if (arryPushHistory.length() < ordinalNo) {
                            sql.writeDevicePushHistorySync(arryPushHistory)
                        }
                    }

                    // Reads the wrong-pill setting again on each call and stores it in the shared
                    // Global.wrongPillAlert. The local settings take priority whenever that array
                    // has entries. When the setting is off, nothing is shown.
                    fun showWrongPillAlarm(scheduleId: String, chamberOpenTime: Long) {
                        val target = StorageInteractor.getInstance()
                        val arryUserSettingLocal = target.readUserSettingLocalSync()
                        val arryUserSettings = target.readUserSettingSync()
                        if (arryUserSettingLocal.length() > 0) {
                            Global.wrongPillAlert = target.optUserSettingUse_Wrong_Pill_Alert(arryUserSettingLocal)
                        } else {
                            Global.wrongPillAlert = target.optUserSettingUse_Wrong_Pill_Alert(arryUserSettings)
                        }
                        if (Global.wrongPillAlert) {
                            // In the foreground the alert goes to an in-app receiver as a
                            // broadcast limited to this package. In the background, a notification
                            // opens First with the same action and extras.
                            if (Global.isAppForeground(context.applicationContext)) {
                                val lAlarmIntent: Intent = Intent()
                                lAlarmIntent.putExtra("scheduleId", scheduleId)
                                // The open time is passed as a String, both in the broadcast and
                                // in the notification intent.
                                lAlarmIntent.putExtra("chamberOpenTime", chamberOpenTime.toString())
                                lAlarmIntent.setAction("MY_SELF_WRONG_PILL_ALARM")
                                lAlarmIntent.setPackage(context.packageName)
                                context.sendBroadcast(lAlarmIntent)
                            } else {
                                val now = System.currentTimeMillis()
                                val mainIntent = Intent(context.applicationContext, First::class.java)
                                mainIntent.putExtra("scheduleId", scheduleId)
                                mainIntent.putExtra("chamberOpenTime", chamberOpenTime.toString())
                                // received_notification is set with an empty value, so the extra
                                // is present for First to find.
                                mainIntent.putExtra("received_notification", "")
                                mainIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                                mainIntent.setAction("MY_SELF_WRONG_PILL_ALARM")
                                val pendingIntent: PendingIntent = PendingIntent.getActivity(context,
                                        System.currentTimeMillis().toInt(),
                                        mainIntent, PendingIntent.FLAG_CANCEL_CURRENT
                                )
                                val contentTitle: String = context.getString(R.string.home_feeds_view_self_wrong_pill_title)
                                val contentText: String = context.getString(R.string.local_notification_wrong_chamber_message)
                                // The channel and the action share one name, and id 4444 with an
                                // empty tag lets each alarm stack as its own notification.
                                sendNotification(context, "MY_SELF_WRONG_PILL_ALARM",
                                        R.drawable.tallavo_status_connected, now, pendingIntent,
                                        "MY_SELF_WRONG_PILL_ALARM", contentTitle, contentText, 4444, "")
                            }
                        }
                    }

                }).start()
                // The return only leaves handleChamberOpen; the thread it started keeps running.
                return
            }
        }
    }
}
