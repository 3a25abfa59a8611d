/*
 * Shows the vitals device stored for the Device.Type passed in the "device_type" extra and lets
 * the user delete it or replace it. Deleting first calls the server through ApiCaller, and only a
 * successful response removes the device from Storage, restarts ScheduleService and closes the
 * screen with RESULT_OK. Replacing opens VitasQrCodeScannerActivity with the same type. When the
 * user comes back, onResume compares the stored device's MAC address with the one loaded in
 * onCreate and closes the screen if they differ. onResume also shows whether the Bluetooth link is
 * connected.
 */
package com.velvivio.tallavo.view.vitals

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection
import com.velvivio.tallavo.R
import com.velvivio.tallavo.api.ApiCaller
import com.velvivio.tallavo.databinding.ActivityVitasDeviceDetailsBinding
import com.velvivio.tallavo.peldeza.bluetooth.le.Utils
import com.velvivio.tallavo.model.api.response.Device
import com.velvivio.tallavo.model.storage.Storage
import com.velvivio.tallavo.service.ScheduleService
import com.velvivio.tallavo.view.widget.DialogManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VitasDeviceDetailActivity : AppCompatActivity() {

    lateinit var mBinding: ActivityVitasDeviceDetailsBinding
    /**
     * Snapshot taken in onCreate; onResume compares its mac_address with the current Storage entry
     * to detect a replacement.
     */
    lateinit var device: Device
    /**
     * Key for every Storage lookup in this screen, and it is forwarded unchanged to the replace
     * flow.
     */
    var mType: Device.Type? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.elevation = 8f
        // Precondition: the caller must put a Device.Type under "device_type", or creation throws.
        if (!intent.hasExtra("device_type"))
            throw Exception("should init with device type")

        mType = intent.getSerializableExtra("device_type") as Device.Type
        // Only BP and BG set a title; any other type keeps the default activity title.
        when (mType) {
            Device.Type.BP -> {
                setTitle(R.string.vitas_title_blood_pressure_device)
            }
            Device.Type.BG -> {
                setTitle(R.string.vitas_title_blood_glucose_device)
            }
            else -> {
            }
        }
        device = Storage.getDevice(mType)
        Utils.centerTitle(this, false, true)
        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_vitas_device_details)
        mBinding.device = device
        // Deletion always needs confirmation; only the positive button calls removeDevice, and
        // cancel just dismisses the dialog.
        mBinding.removeDevice.setOnClickListener {
            val removeDeviceDialog = DialogManager.getDeleteConfirmationDialog(this)
            removeDeviceDialog.setButton(
                DialogInterface.BUTTON_POSITIVE,
                getString(R.string.yes)
            ) { _, _ -> removeDevice() }
            removeDeviceDialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.cancel),
                { _, _ -> {} }
            )
            removeDeviceDialog.show()
        }
        mBinding.replaceDevice.setOnClickListener { replaceDevice() }
        val refresh = mBinding.refresh
        // Pull-to-refresh is turned off, so the spinner only runs while removeDevice is waiting
        // for the server.
        refresh.isEnabled = false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    public override fun onResume() {
        super.onResume()
        val device = Storage.getDevice(mType)
        val macAddress = device.mac_address
        // Closes the screen if the replace flow stored a device with a different MAC, so a stale
        // device is not shown. finish() does not return, so the status check below still runs.
        if (macAddress != this.device.mac_address)
            finish()

        // The status reads false when Bluetooth is off or when getConnection throws.
        val adapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter.isEnabled)
            try {
                val connection: AndroidBluetoothConnection = AndroidBluetoothConnection.getConnection()
                mBinding.connectStatus = connection.isConnected
            } catch (e: Exception) {
                mBinding.connectStatus = false
            }
        else
            mBinding.connectStatus = false
    }

    /**
     * If the server returns a non-2xx response or the network fails, only the spinner stops, and
     * the local Storage entry is left unchanged.
     */
    fun removeDevice() {
        mBinding.refresh.isRefreshing = true
        // The device id must be non-null here, or the !! throws before any request is sent.
        ApiCaller.getInstance().delDevice(device.id!!).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                if (response.isSuccessful) {
                    // Removes the device locally only after the server confirms the delete, so the
                    // two stay in step.
                    Storage.removeVitalsDevice(mType)
                    //停止service
                    startService(
                        Intent(this@VitasDeviceDetailActivity, ScheduleService::class.java).setAction(
                            "PAUSE"
                        )
                    )
                    setResult(Activity.RESULT_OK)
                    finish()
                    //開啟service
                    startService(
                        Intent(this@VitasDeviceDetailActivity, ScheduleService::class.java).setAction(
                            "START"
                        )
                    )
                } else {
                    mBinding.refresh.isRefreshing = false
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                mBinding.refresh.isRefreshing = false
            }
        })
    }

    fun replaceDevice() {
        val intent = Intent(this, VitasQrCodeScannerActivity::class.java)
        // Passes the same type so the scanner can pair a replacement; onResume then notices the
        // MAC change.
        intent.putExtra("device_type", mType)
        startActivity(intent)
    }
}
