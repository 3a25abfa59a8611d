/*
 * Runnable that finishes the given ActivityReplaceVitalsDevice when it is executed.
 */
package app.scan

import com.velvivio.tallavo.view.vitals.ActivityReplaceVitalsDevice

class FinishReplaceVitalsTask(
    private val activity: ActivityReplaceVitalsDevice
) : Runnable {
    override fun run() {
        activity.finish()
    }
}
