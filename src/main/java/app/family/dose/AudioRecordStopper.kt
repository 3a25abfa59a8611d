package app.family.dose

import android.os.Handler

import com.velvivio.tallavo.view.family.FamilyDoseStatus

class AudioRecordStopper(
    private val doseStatus: FamilyDoseStatus,
    private val handler: Handler
) :
    Runnable {
    override fun run() {
        doseStatus.recordState = -1 // stopping
        try {
            try {
                doseStatus.mediaRecorder!!.stop()
            } finally {
                doseStatus.mediaRecorder!!.release()
                doseStatus.mediaRecorder = null
            }

            // Clearing this ends the MessagePoller loop before the fade-out for the stopped
            // recorder runs.
            doseStatus.fadeEnabled = false

            doseStatus.fadeOutForStopRecorder()
        } catch (e: Exception) {
        }
        // This is also reached when stop() throws, so the handler is signalled either way.
        doseStatus.recordState = 0 // stopped
        // send message
        handler.sendEmptyMessage(0)
    }
}
