/*
 * A VelveRiaService for the blood-glucose meter. It starts only when a BG device is stored, pairs
 * with that device's MAC address and uploads its readings, leaving out QC readings. When the
 * remote-config flag "enable_bg_checking" is on, a device that fails the compatibility check is
 * deleted on the server. Once the server confirms, the user is notified and the local record is
 * removed. Upload results reach listeners through onUploaded: null for failure, otherwise a count.
 */
package com.velvivio.tallavo.service

import android.app.PendingIntent
import android.bluetooth.BluetoothDevice
import android.content.Intent

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum
import com.velveria.pclinklibrary.meter.record.BloodGlucoseRecord
import com.velveria.pclinklibrary.meter.record.KTRecord
import com.velvivio.tallavo.R
import com.velvivio.tallavo.api.ApiCaller
import com.velvivio.tallavo.model.api.response.ApiWrapper
import com.velvivio.tallavo.model.api.response.Device
import com.velvivio.tallavo.model.api.response.Record
import com.velvivio.tallavo.model.storage.Storage
import com.velvivio.tallavo.view.First
import com.velvivio.tallavo.view.widget.DialogManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BGService : VelveRiaService() {

    /**
     * Becomes true on the first failed delete and stays true for this instance, which stops
     * further retries.
     */
    private var mDeleteRetried = false

    /**
     * With the remote flag off, every device is accepted. Otherwise a device that fails the check
     * is rejected, but server deletion starts only when no mConnectionListener is set.
     */
    override fun checkDevice(device: BluetoothDevice?): Boolean {
        if (!FirebaseRemoteConfig.getInstance().getBoolean("enable_bg_checking")) {
            return true
        }

        val pass = Device.passCompatibilityExamination(this@BGService, Device.Type.BG, device)
        if (pass)
            return true
        if (mConnectionListener == null)
            deleteBgDevice()
        return false
    }

    /**
     * Without a stored BG device the service stops itself and super.onCreate is skipped.
     */
    override fun onCreate() {
        val device = Storage.getDevice(Device.Type.BG)
        if (device == null) {
            stopSelf()
        } else
            super.onCreate()
    }

    override fun updatePairedList() {
        val value = HashMap<String, String>()
        val device = Storage.getDevice(Device.Type.BG)
        // Exactly one paired entry is built, matching the count 1 passed below; a null MAC address
        // throws here.
        value["BLE_PAIRED_METER_ADDR_0"] = device.mac_address!!
        mConnection!!.updatePairedList(value, 1)
    }

    /**
     * Reads User1's stored records and turns each non-QC BloodGlucoseRecord or KTRecord into a
     * Record tagged with the stored BG device id; other record types are dropped. The list is then
     * sent with addRecords.
     */
    override fun uploadData() {
        val records = mVelveRiaMeter!!.getAllStorageDataRecord(PCLinkLibraryEnum.User.User1)
        if (records.size != 0) {
            val recordList: MutableList<Record> = ArrayList()
            for (i in records.indices) {
                if (records[i] is BloodGlucoseRecord) {
                    if (((records[i] as BloodGlucoseRecord).type !== PCLinkLibraryEnum.BloodGlucoseType.QC)) {
                        recordList.add(Record.getInstance((records[i] as BloodGlucoseRecord), Storage.getDevice(Device.Type.BG).id))
                    }
                } else if (records[i] is KTRecord) {
                    if (((records[i] as KTRecord).type !== PCLinkLibraryEnum.BloodGlucoseType.QC)) {
                        recordList.add(Record.getInstance((records[i] as KTRecord), Storage.getDevice(Device.Type.BG).id))
                    }
                }

            }
            ApiCaller.getInstance().addRecords(recordList).enqueue(object : Callback<ApiWrapper<List<Record>>> {
                override fun onFailure(call: Call<ApiWrapper<List<Record>>>, t: Throwable) {
                    if (mConnectionListener != null)
                        mConnectionListener!!.onNetworkIssue()
                    // null tells onUploaded that nothing was uploaded.
                    onUploaded(null)
                }

                override fun onResponse(call: Call<ApiWrapper<List<Record>>>, response: Response<ApiWrapper<List<Record>>>) {
                    try {
                        if (response.isSuccessful) {
                            if (records.size != 0)
                                mVelveRiaMeter!!.clearMeasureRecords(PCLinkLibraryEnum.User.CurrentUser)
                            // Passes records.size, the count read from the meter, which includes
                            // QC readings left out of recordList: 5 read with 1 QC sends 4 and
                            // reports 5.
                            onUploaded(records.size)
                        } else
                            onUploaded(null)
                    } catch (e: Exception) {
                        onUploaded(null)
                    }
                }
            })
        } else {
            // With no stored records there is no network call: listeners get 0, the meter or
            // Bluetooth is turned off and the service stops.
            if (mConnectionListener != null)
                mConnectionListener!!.onUploaded(0)
            mVelveRiaMeter!!.turnOffMeterOrBluetooth(0)
            stopSelf()
        }
    }

    fun deleteBgDevice() {
        // A non-success response or network failure re-issues the same call at once, with no delay,
        // a single time per service instance.
        ApiCaller.getInstance().delDevice(Storage.getDevice(Device.Type.BG).id!!).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                if (response.isSuccessful) {
                    // intent of opening the First activity
                    val notificationIntent = Intent(applicationContext, First::class.java)
                    // A request code taken from the current time gives each notification its own
                    // PendingIntent; FLAG_CANCEL_CURRENT replaces any earlier one with the same
                    // code.
                    val pendingIntent = PendingIntent.getActivity(this@BGService, System.currentTimeMillis().toInt(), notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT)
                    DialogManager.sendNotification(this@BGService, getString(R.string.vitas_title_blood_glucose_device), System.currentTimeMillis(), pendingIntent,
                            getString(R.string.unknown_error), getString(R.string.vitas_title_blood_glucose_device),
                            getString(R.string.alert_connect_fake_device), 0)
                    // The local device is removed only after the server confirms the deletion, so
                    // a failed call keeps it stored.
                    Storage.removeVitalsDevice(Device.Type.BG)
                } else if (!mDeleteRetried) {
                    mDeleteRetried = true
                    deleteBgDevice()
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                if (!mDeleteRetried) {
                    mDeleteRetried = true
                    deleteBgDevice()
                }
            }
        })
    }
}
