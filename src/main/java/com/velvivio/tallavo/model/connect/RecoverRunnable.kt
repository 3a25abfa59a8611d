/*
 * Asks the broker to redeliver the shared channel's unacknowledged messages.
 * TCLRabbitMqClient.basicRecover() runs the single shared instance on a new thread, and any
 * failure, including a null channel, is recorded to Crashlytics.
 */
package com.velvivio.tallavo.model.connect

import android.net.TrafficStats
import android.os.StrictMode
import com.google.firebase.crashlytics.FirebaseCrashlytics

class RecoverRunnable private constructor() : Runnable {
    override fun run() {
        try {
            StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
            TrafficStats.setThreadStatsTag(1000)
            TCLRabbitMqClient.channel!!.basicRecover()
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    companion object {
        val instance: RecoverRunnable = RecoverRunnable()
    }
}
