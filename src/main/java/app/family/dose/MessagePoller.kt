package app.family.dose

import com.velvivio.tallavo.view.family.FamilyDoseStatus

class MessagePoller(private val doseStatus: FamilyDoseStatus) : Runnable {

    override fun run() {
        // Posts a message every 100 ms until AudioRecordStopper clears fadeEnabled.
        while (doseStatus.fadeEnabled) {
            doseStatus.messageHandler.sendEmptyMessage(0)
            try {
                Thread.sleep(100)
            } catch (e: InterruptedException) {
            }
        }
    }

}
