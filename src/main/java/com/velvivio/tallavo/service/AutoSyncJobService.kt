/*
 * A JobService that, when a job starts, either refreshes the user's profile with the stored login
 * token or, when no token is stored, may remind the user to log in again. The reminder is sent
 * only if the app is in the background, the expired-token flag reads "1" and more than a day has
 * passed since the last stored reminder time. Sending it posts a high-priority notification that
 * opens First, wakes the screen briefly and then stores the new reminder time. onStartJob finishes
 * synchronously, so the job never stays running.
 */
package com.velvivio.tallavo.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.flyingwing.android.graphics.ImageProcessor
import com.velvivio.tallavo.Global
import com.velvivio.tallavo.R
import com.velvivio.tallavo.model.connect.ConnectEvent
import com.velvivio.tallavo.model.storage.StorageInteractor
import com.velvivio.tallavo.view.First

class AutoSyncJobService : JobService() {

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the least gap between two re-login reminders.
     */
    private val reLoginInterval = 24 * 60 * 60 * 1000 // 1 day


    fun syncDataWithServer() {
        val storage = StorageInteractor.getInstance()
        val token = storage.readLoginToken()
        if (token.isNotEmpty()) {
            // With a token present, the profile request is the only work done and no reminder is
            // considered.
            ConnectEvent.getInstance().getProfile(this, token)
        } else if (!Global.isAppForeground(applicationContext) && storage.readLoginTokenExpiredSync() == "1") { // notify user to login for user's profile sync in background
            val now = System.currentTimeMillis()
            val notificationNotifyTime = StorageInteractor.getInstance().readReLoginTimeSync()
            // Example: with the last reminder stored at T, a job at T + 86,400,000 is not late
            // enough; the first job after that sends the next reminder.
            if (now - notificationNotifyTime > reLoginInterval) {
                val time = System.currentTimeMillis()

                // intent of opening APP startup page
                val notificationIntent = Intent(applicationContext, First::class.java)
                notificationIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                // A fixed request code 8888 with FLAG_UPDATE_CURRENT makes every reminder reuse
                // one PendingIntent instead of creating a new one each time.
                val pendingIntent = PendingIntent.getActivity(applicationContext, 8888, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)

                val context = applicationContext
                val title = applicationContext.getString(R.string.notification_warning_title)
                val message = applicationContext.getString(R.string.notification_reminder_user_re_login)
                val appName = context.getString(R.string.common_app_name)
                val sdkInt = Build.VERSION.SDK_INT
                // Only used for the channel, which is created on O and above, so on that path
                // sdkInt is always at least N and the importance is HIGH.
                val importance = if (sdkInt >= Build.VERSION_CODES.N) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_NONE
                val largeIcon: Bitmap = ImageProcessor.getRawBitmap(context.resources, R.mipmap.ic_launcher, 1)

                // The channel id "AutoSyncJobService" must match the channel created below for the
                // notification to show on O and above.
                val builder = NotificationCompat.Builder(context, "AutoSyncJobService")
                builder.setTicker(null)
                builder.setContentTitle(title)
                builder.setContentText(message)
                builder.setContentInfo(null)
                builder.setColor(ContextCompat.getColor(context, R.color.ThemeColor))
                builder.setSmallIcon(R.drawable.ic_launcher_notification)
                builder.setLargeIcon(largeIcon)
                builder.setWhen(time)
                builder.setStyle(NotificationCompat.BigTextStyle().bigText(message))
                builder.setContentIntent(pendingIntent)
                builder.setAutoCancel(true)
                builder.setDefaults(NotificationCompat.DEFAULT_ALL)
                builder.setPriority(NotificationCompat.PRIORITY_HIGH)
                builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                builder.setPublicVersion(null)

                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // notification channels are required from Android O
                if (sdkInt >= Build.VERSION_CODES.O) {
                    val channel = NotificationChannel("AutoSyncJobService", appName, importance)
                    builder.setChannelId("AutoSyncJobService")
                    notificationManager.createNotificationChannel(channel)
                }
                // The fixed tag and id 8888 mean a new reminder replaces the one already shown
                // instead of adding a second.
                notificationManager.notify("AutoSyncJobService", 8888, builder.build())

                // wakeup device with the WakeLock
                val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                val wakeLock = powerManager.newWakeLock(
                        PowerManager.SCREEN_DIM_WAKE_LOCK or
                                PowerManager.ACQUIRE_CAUSES_WAKEUP, "Velvivio_AutoSyncJob::lock")
                // The 3000 ms timeout releases the lock by itself, so no release call is made.
                wakeLock.acquire(3000)
                // Written after posting, so the one-day gap is counted from this reminder.
                StorageInteractor.getInstance().writeReLoginTimeSync(System.currentTimeMillis())
            }
        }
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        return Service.START_STICKY
    }

    override fun onStartJob(jobParameters: JobParameters?): Boolean {
        syncDataWithServer()
        // false reports the work as finished, so the job is released right away.
        return false
    }

    /**
     * Returning false asks the system not to reschedule a job it stops.
     */
    override fun onStopJob(jobParameters: JobParameters?): Boolean {
        return false
    }

    /**
     * Returns the reminder gap in milliseconds, 86,400,000.
     */
    fun getLogoutInBackgroundReminderNotifyInterval(): Int {
        return reLoginInterval
    }
}
