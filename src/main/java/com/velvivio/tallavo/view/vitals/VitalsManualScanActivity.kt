/*
 * Runs a 30-second Bluetooth LE scan for blood glucose (BG) or blood pressure (BP) meters, keeps
 * the devices that pass a type-specific filter, and shows them in a list for the user to pick
 * from. Picking a device registers it with the backend: it is added if none of that type is
 * stored, or it replaces the stored one. On success the activity opens
 * VitasMachineSearchingActivity. The scan listener, the list adapter and the timeout runnable all
 * share the devices list. onCreate must build mBlueUtils before startScan runs, because startScan
 * dereferences it with !!.
 */
package com.velvivio.tallavo.view.vitals

import android.bluetooth.BluetoothDevice
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import app.scan.FinishManualScanTask
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil
import com.velveria.pclinklibrary.interfaces.BleUtilsListener
import com.velveria.pclinklibrary.util.BleUtils
import com.velvivio.tallavo.R
import com.velvivio.tallavo.api.ApiCaller
import com.velvivio.tallavo.databinding.ActivityManualScanBinding
import com.velvivio.tallavo.model.api.response.ApiError
import com.velvivio.tallavo.model.api.response.ApiWrapper
import com.velvivio.tallavo.model.api.response.Device
import com.velvivio.tallavo.model.storage.Storage
import com.velvivio.tallavo.view.widget.DialogManager
import com.velvivio.tallavo.view.widget.DividerItemDecoration
import com.velvivio.tallavo.view.widget.Keys
import com.velvivio.tallavo.view.widget.adapter.ManualScanDeviceAdapter
import retrofit2.Call
import retrofit2.Response

class VitalsManualScanActivity: AppCompatActivity() {

    /**
     * Null until onCreate builds it with the scan listener; startScan and onDestroy both depend on
     * it.
     */
    var mBlueUtils: BleUtils? = null
    /**
     * Read from the "device_type" intent extra; it selects the filter rule in the scan listener
     * and the kind of Device sent to the API.
     */
    var mType: com.velvivio.tallavo.model.api.response.Device.Type? = null
    lateinit var mBinding: ActivityManualScanBinding
    /**
     * The adapter holds this same list instance, so appends here appear after
     * notifyDataSetChanged. Nothing in this class removes entries, so a rescan keeps earlier
     * results and only adds to them.
     */
    var devices: ArrayList<BluetoothDevice> = ArrayList<BluetoothDevice>()
    /**
     * Holds the scan timeout runnables; onDestroy clears it so a pending timeout cannot touch the
     * binding after the activity is gone.
     */
    private val mStopHandler = Handler()

    /**
     * Negative-button handler for the exit dialog; its click runs no action, so the activity stays
     * open.
     */
    private object CancelClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            {}
        }
    }

    /**
     * Back does not leave at once: it shows a confirm dialog, and only the positive button lets
     * the activity close.
     */
    override fun onBackPressed() {
        var confirmExitDialog = com.velvivio.tallavo.view.widget.DialogManager.getConfirmExitDialog(this)
        confirmExitDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                this.getString(R.string.vitals_button_terminate),
                object: DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        // The qualified super call is needed here, because calling onBackPressed
                        // on the activity would just show the dialog again.
                        super@VitalsManualScanActivity.onBackPressed()
                    }
                })
        confirmExitDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                this.getString(R.string.cancel),
                CancelClickListener)
        confirmExitDialog.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout reads type, scanFailed and scanFinished from the binding, so these three must
        // be set before the first scan result arrives.
        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_manual_scan)
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)

        // A missing extra fails fast here; without this check the cast on the next line would fail
        // with a less clear error.
        if (!intent.hasExtra("device_type")) {
            throw Exception("should init with device type")
        }
        mType = intent.getSerializableExtra("device_type") as com.velvivio.tallavo.model.api.response.Device.Type
        mBinding.setType(mType)
        mBinding.setScanFailed(false)
        mBinding.setScanFinished(false)

        val adapter = ManualScanDeviceAdapter(devices)
        adapter.setOnItemClickListener(object : ManualScanDeviceAdapter.onItemClickListener {
            // Passes the tapped device's address and name to replaceDevice, which builds the
            // Device sent to the backend.
            override fun onItemClick(position: Int, device: BluetoothDevice) {
                val address = device.address
                val name = device.name
                replaceDevice(address, name)
            }
        })

        val manager = LinearLayoutManager(this)
        manager.orientation = LinearLayoutManager.VERTICAL
        val drawable = ContextCompat.getDrawable(this, R.drawable.theme_divider)!!
        val decoration = DividerItemDecoration(drawable)

        mBinding.recyclerview.addItemDecoration(decoration)
        mBinding.recyclerview.layoutManager = manager
        mBinding.recyclerview.adapter = adapter

        mBinding.rescan.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                startScan()
            }
        })

        // Gets the Bluetooth adapter.
        val bluetoothAdapter = BluetoothUtil.getBluetoothAdapter()
        // Filters scan results by type. BG with the remote switch off accepts any name starting
        // with "TRI TRIO" or "VELVERIA TD4289". BG with the switch on still accepts "TRI TRIO"
        // names, but any other device needs its address listed in R.array.BG_whitelist. For BP,
        // "Velveria TD3-X" passes, while "VELVERIA td3" fails because "TD3" must match case
        // exactly.
        val listener = object : BleUtilsListener {
            override fun onScanned(device: BluetoothDevice?, rssi: Int) {
                // Devices that report no name are skipped under every type.
                if (device != null && device.name != null) {
                    if(mType === com.velvivio.tallavo.model.api.response.Device.Type.BG) {
                        if(!FirebaseRemoteConfig.getInstance().getBoolean(Keys.CHECK_BG_SWITCH)) { // do not check mac address
                            if(device.name.startsWith("TRI TRIO") || device.name.startsWith("VELVERIA TD4289")) {
                                // BluetoothDevice equality compares the address, so repeated
                                // callbacks for one device do not add duplicates.
                                if(!devices.contains(device)) {
                                    devices.add(device)
                                }
                            }
                        }
                        else { // check in the mac address table
                            if(device.name.startsWith("TRI TRIO")) { // trio devices are always accepted
                                if(!devices.contains(device)) {
                                    devices.add(device)
                                }
                            }
                            else { // BG white list
                                val BGWhiteList = resources.getStringArray(R.array.BG_whitelist)
                                for(address in BGWhiteList) {
                                    if(device.address == address) {
                                        if(!devices.contains(device)) {
                                            devices.add(device)
                                        }
                                        break
                                    }
                                }
                            }
                        }
                    }
                    else if(mType === com.velvivio.tallavo.model.api.response.Device.Type.BP) {
                        // BP devices need "VELVERIA" in any case and "TD3" in exact case in the
                        // name.
                        if(device.name.contains("VELVERIA", ignoreCase = true) && device.name.contains("TD3")) {
                            if(!devices.contains(device)) {
                                devices.add(device)
                            }
                        }
                    }
                }
                // Runs on every callback, even for rejected devices, so the list becomes visible
                // as soon as anything is heard.
                mBinding.recyclerview.visibility = View.VISIBLE
                adapter.notifyDataSetChanged()
            }

            override fun onLost(device: BluetoothDevice?) {
            }
        }
        // The listener is attached here, before the first startScan call below.
        mBlueUtils = BleUtils(bluetoothAdapter, listener)

        startScan()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the radio scan, since the activity no longer exists to show its results.
        mBlueUtils?.scanLeDevice(false)
        mStopHandler.removeCallbacksAndMessages(null)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar Up arrow goes through the same exit confirmation as the Back button.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Ignores the request code and the result arrays; it checks fine-location permission directly,
     * and if it is granted it restarts into the searching activity.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            finish()
            startActivity(Intent(this, VitasMachineSearchingActivity::class.java).putExtra("device_type", mType))
        }
    }

    /**
     * Schedules the timeout first and then starts the scan. At 30000 ms the scan stops and
     * scanFinished becomes true. If the devices list is empty at that point, scanFailed also
     * becomes true and the layout shows the failure state.
     */
    fun startScan() {
        // Stops scanning after 30 seconds.
        mStopHandler.postDelayed(object : Runnable {
            override fun run() {
                mBlueUtils?.scanLeDevice(false)
                mBinding.setScanFinished(true)
                if (devices.size == 0) {
                    mBinding.setScanFailed(true)
                }
            }
        }, 30000)
        // Clears the flags from any previous scan, so a rescan starts from the scanning state.
        mBinding.setScanFinished(false)
        mBinding.setScanFailed(false)
        mBlueUtils!!.initScanner()
        mBlueUtils!!.scanLeDevice(true)
    }

    /**
     * Registers the chosen device for mType. If nothing of that type is stored, it sends
     * addDevice. Otherwise it sends replaceDevice with the stored device's id. Both requests share
     * one callback, so success and error handling are the same either way.
     */
    private fun replaceDevice(address: String, deviceName: String) {
        var callback = object : ApiCaller.Companion.DialogAuthCallback<ApiWrapper<Device>>(this, null, FinishManualScanTask(this)) {
            override fun onResponse(call: Call<ApiWrapper<Device>>, response: Response<ApiWrapper<Device>>) {
                if (response.isSuccessful) {
                    // Successful responses are handled by the base callback class; failures are
                    // parsed below.
                    super.onResponse(call, response)
                } else {
                    // error
                    var gson = Gson()
                    // The error body is read as an ApiError so its code can pick the next step.
                    var apiError = gson.fromJson(response.errorBody()!!.charStream(), ApiError::class.java)
                    // Code 13003 offers an override. Confirming it sends the matching override
                    // call, and declining it closes the activity.
                    if (apiError.error.code == 13003) {
                        DialogManager.getOverrideDeviceDialog(this@VitalsManualScanActivity, {
                            // The original request's HTTP method shows which call failed: a POST
                            // came from addDevice, and anything else came from replaceDevice,
                            // which needs the stored id.
                            if (call.request().method == "POST") {
                                ApiCaller.getInstance().addDeviceOverride(
                                        Device.getDeviceInstance(mType!!, address, deviceName)!!
                                ).enqueue(this)
                            } else {
                                ApiCaller.getInstance().replaceDeviceOverride(
                                        Storage.getDevice(mType).id!!,
                                        Device.getDeviceInstance(mType!!, address, deviceName)!!
                                ).enqueue(this)
                            }
                        }, {
                            finish()
                        }).show()
                    } else {
                        // Any other error is shown in a dialog whose OK button closes the
                        // activity.
                        var errorDialog = com.velvivio.tallavo.view.widget.DialogManager.getErrorDialog(this@VitalsManualScanActivity, apiError)
                        errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, this@VitalsManualScanActivity.getString(R.string.ok),
                                object: DialogInterface.OnClickListener {
                                    override fun onClick(dialog: DialogInterface?, which: Int) {
                                        finish()
                                    }
                                })
                        errorDialog.show()
                    }
                }
            }

            override fun onResponse(response: ApiWrapper<Device>?) {
                // The old stored device of this type is removed before the one returned by the
                // server is saved, so storage ends up holding the new device.
                Storage.removeVitalsDevice(mType)
                Storage.saveVitalsDevice(response!!.data)
                finish()
                startActivity(Intent(this@VitalsManualScanActivity, VitasMachineSearchingActivity::class.java).putExtra("device_type", mType))
            }
        }
        // The stored device of this type decides between add and replace.
        if(Storage.getDevice(mType) == null) {
            var call = ApiCaller.getInstance().addDevice(
                    Device.getDeviceInstance(mType!!, address, deviceName)!!
            )
            call.enqueue(callback)
        } else {
            var call = ApiCaller.getInstance().replaceDevice(
                    Storage.getDevice(mType).id!!,
                    Device.getDeviceInstance(mType!!, address, deviceName)!!
            )
            call.enqueue(callback)
        }
    }
}
