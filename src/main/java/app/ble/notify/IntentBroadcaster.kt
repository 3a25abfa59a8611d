/*
 * Sends the given intent as a broadcast through the context held by the supplied ChamberOpenTask
 * whenever it is run.
 */
package app.ble.notify

import android.content.Intent
import com.velvivio.tallavo.receiver.ChamberOpenTask

class IntentBroadcaster(
    private val thread: ChamberOpenTask,
    private val intent: Intent
) : Runnable {

    override fun run() {
        thread.context.sendBroadcast(intent)
    }
}
