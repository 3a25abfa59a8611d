/*
 * Runnable that finishes the given VitalsManualScanActivity when it is executed.
 */
package app.scan

import com.velvivio.tallavo.view.vitals.VitalsManualScanActivity

class FinishManualScanTask(
    private val activity: VitalsManualScanActivity
) : Runnable {
    override fun run() {
        activity.finish()
    }
}
