/*
 * When run, starts the service's BLE scan and then calls its startService, in that order.
 */
package app.schedule.sync

import com.velvivio.tallavo.service.ScheduleService

class ServiceStarter(
    private val service: ScheduleService
) : Runnable {

    override fun run() {
        service.startBleScan()
        service.startService()
    }
}
