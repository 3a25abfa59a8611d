/*
 * Tears down the shared state held on TCLRabbitMqClient: the channel is closed before the
 * connection that owns it, then the factory is dropped and the remembered queue names are cleared.
 * TCLRabbitMqClient.close() starts the single shared instance on a new thread.
 */
package com.velvivio.tallavo.model.connect

import android.net.TrafficStats
import android.os.StrictMode
import java.io.IOException
import java.util.concurrent.TimeoutException

class CloseRunnable private constructor() : Runnable {
    override fun run() {
        try {
            // Lifts StrictMode checks for this thread so the blocking network close calls are
            // allowed, and tags this thread's socket traffic for TrafficStats.
            StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
            TrafficStats.setThreadStatsTag(1000)

            // Only an open channel or connection is closed and set to null; one that is already
            // closed stays referenced.
            if (TCLRabbitMqClient.channel != null) {
                if (TCLRabbitMqClient.channel!!.isOpen) {
                    TCLRabbitMqClient.channel!!.close()
                    TCLRabbitMqClient.channel = null
                }
            }

            if (TCLRabbitMqClient.connection != null) {
                if (TCLRabbitMqClient.connection!!.isOpen) {
                    TCLRabbitMqClient.connection!!.close()
                    TCLRabbitMqClient.connection = null
                }
            }

            TCLRabbitMqClient.factory = null

            // Emptying the list lets listenQueue start consumers again for the same names after a
            // reopen.
            TCLRabbitMqClient.listenQueues.clear()
        } catch (e: IOException) {
        } catch (e: TimeoutException) {
        }
    }

    companion object {
        val instance: CloseRunnable = CloseRunnable()
    }
}
