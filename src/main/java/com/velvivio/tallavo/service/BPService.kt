/*
 * Runs the blood pressure version of the VelveRiaService flow: it refuses to start when no BP
 * device is stored, pairs only that device's MAC address, and uploads the meter's stored readings.
 * uploadData collects records for four users, turns the non-empty blood pressure ones into Record
 * objects tagged with the stored device id, and posts them through ApiCaller. A successful
 * response clears every user's records on the meter, while a network failure or error response
 * passes null to onUploaded. When the meter holds nothing, it reports zero, turns the meter off
 * and stops the service.
 */
package com.velvivio.tallavo.service

import android.bluetooth.BluetoothDevice

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum
import com.velveria.pclinklibrary.meter.record.BloodPressureRecord
import com.velvivio.tallavo.api.ApiCaller
import com.velvivio.tallavo.model.api.response.ApiWrapper
import com.velvivio.tallavo.model.api.response.Device
import com.velvivio.tallavo.model.api.response.Record
import com.velvivio.tallavo.model.storage.Storage

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BPService : VelveRiaService() {

    override fun onCreate() {
        // The check comes before super.onCreate, so the base setup is skipped entirely when no BP
        // device is stored.
        if (Storage.getDevice(Device.Type.BP) == null) {
            stopSelf()
            return
        }
        super.onCreate()
    }

    override fun checkDevice(device: BluetoothDevice?): Boolean {
        return true
    }

    override fun updatePairedList() {
        val map = HashMap<String, String>()
        // Exactly one address is supplied, matching the count of 1 passed below; the !! throws if
        // the stored device is gone.
        map["BLE_PAIRED_METER_ADDR_0"] = Storage.getDevice(Device.Type.BP)?.mac_address!!
        mConnection!!.updatePairedList(map, 1)
    }

    override fun uploadData() {
        // The User1 list is the accumulator, and the other three users' records are appended to
        // it.
        val list = mVelveRiaMeter!!.getAllStorageDataRecord(PCLinkLibraryEnum.User.User1)!!
        list.addAll(mVelveRiaMeter!!.getAllStorageDataRecord(PCLinkLibraryEnum.User.User2))
        list.addAll(mVelveRiaMeter!!.getAllStorageDataRecord(PCLinkLibraryEnum.User.User3))
        list.addAll(mVelveRiaMeter!!.getAllStorageDataRecord(PCLinkLibraryEnum.User.User4))

        if (list.size != 0) {
            val records = mutableListOf<Record>()
            for (r in list) {
                // Skip empty readings where both pressure values are zero
                if (r is BloodPressureRecord &&
                        (r.systolicValue != 0 || r.diastolicValue != 0)) {
                    records.add(Record.getInstance(r, Storage.getDevice(Device.Type.BP)!!.id))
                }
            }

            ApiCaller.getInstance().addRecords(records).enqueue(object : Callback<ApiWrapper<List<Record>>> {
                override fun onFailure(call: Call<ApiWrapper<List<Record>>>, t: Throwable) {
                    mConnectionListener?.onNetworkIssue()
                    onUploaded(null)
                }

                override fun onResponse(call: Call<ApiWrapper<List<Record>>>, response: Response<ApiWrapper<List<Record>>>) {
                    try {
                        if (response.isSuccessful) {
                            if (list.size != 0) {
                                mVelveRiaMeter!!.clearMeasureRecords(PCLinkLibraryEnum.User.AllUser)
                            }
                            // The count is the size of the raw list read from the meter, so it
                            // includes the records skipped above.
                            onUploaded(list.size)
                        } else
                            onUploaded(null)
                    } catch (e: Exception) {
                        onUploaded(null)
                    }
                }
            })
        } else {
            mConnectionListener?.onUploaded(0)
            mVelveRiaMeter!!.turnOffMeterOrBluetooth(0)
            stopSelf()
        }
    }
}
