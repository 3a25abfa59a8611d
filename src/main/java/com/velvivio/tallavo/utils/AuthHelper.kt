/*
 * Tears down the logged-in session: it asks ScheduleService to cancel the account's schedules,
 * deletes the stored login account and token, marks the token as expired and forgets the paired BP
 * and BG vitals devices.
 */
package com.velvivio.tallavo.utils

import android.content.Context
import android.content.Intent
import com.velvivio.tallavo.model.api.response.Device
import com.velvivio.tallavo.model.storage.Storage
import com.velvivio.tallavo.model.storage.StorageInteractor
import com.velvivio.tallavo.service.ScheduleService

object AuthHelper
{
    fun clearSession(context: Context)
    {
        val storageInteractor = StorageInteractor.getInstance()

        // The account is read here, as an argument, before deleteLoginAccountSync runs below, so
        // the cancel request still carries it.
        ScheduleService
            .settingSchedules(Intent(context, ScheduleService::class.java)
                .putExtra("type", ScheduleService.TYPE_CANCEL_ACCOUNT)
                .putExtra("account", storageInteractor.readLoginAccount()), context)

        storageInteractor.deleteLoginAccountSync()
        storageInteractor.deleteLoginTokenSync()
        storageInteractor.writeLoginTokenExpiredSync("1")

        Storage.removeVitalsDevice(Device.Type.BP)
        Storage.removeVitalsDevice(Device.Type.BG)
    }
}
