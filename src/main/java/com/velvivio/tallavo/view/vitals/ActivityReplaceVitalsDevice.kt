/*
 * Confirms pairing a vitals device and registers it with the server. The device type, MAC address
 * and name arrive as intent extras. On "yes", the screen sends an add request if storage holds no
 * device of that type, and otherwise a replace request using the stored id. One shared callback
 * handles every reply. Error code 13003 offers an override dialog, which resends the request
 * through the override endpoint with that same callback. Any other error shows a dialog that
 * closes the screen. On success the stored device is swapped and the device search screen opens.
 */
package com.velvivio.tallavo.view.vitals

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import app.scan.FinishReplaceVitalsTask
import com.google.gson.Gson
import com.velvivio.tallavo.R
import com.velvivio.tallavo.api.ApiCaller
import com.velvivio.tallavo.api.ApiCaller.Companion.DialogAuthCallback
import com.velvivio.tallavo.databinding.ActivityVitalsReplaceBinding
import com.velvivio.tallavo.model.api.response.ApiError
import com.velvivio.tallavo.model.api.response.ApiWrapper
import com.velvivio.tallavo.model.api.response.Device
import com.velvivio.tallavo.model.storage.Storage
import com.velvivio.tallavo.view.widget.DialogManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ActivityReplaceVitalsDevice : AppCompatActivity() {

    lateinit var mBinding: ActivityVitalsReplaceBinding

    var mType: Device.Type? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_vitals_replace)
        supportActionBar!!.setHomeButtonEnabled(false)
        supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        supportActionBar!!.setDisplayShowTitleEnabled(false)

        // Both extras are required. Without them the activity finishes and then throws, so it
        // never reaches the button setup.
        if (!intent.hasExtra("device_type") || !intent.hasExtra("mac_address")) {
            finish()
            throw Exception("should init with device type")
        }

        this.mType = intent.getSerializableExtra("device_type") as Device.Type
        val macAddress: String = intent.getStringExtra("mac_address")
        // Unlike the other two extras, device_name is not checked above, and a null value fails
        // this assignment to a non-null String.
        val deviceName: String = intent.getStringExtra("device_name")

        mBinding.yes.setOnClickListener(View.OnClickListener {
            var call: Call<ApiWrapper<Device>>
            // The callback is declared lateinit so that the override requests made inside it can
            // enqueue this same object. Their replies then get the same success and error
            // handling, including another override prompt on a repeated 13003.
            lateinit var callbackRef: Callback<ApiWrapper<Device>>
            callbackRef = object : DialogAuthCallback<ApiWrapper<Device>>(this, null, FinishReplaceVitalsTask(this)) {

                override fun onResponse(call: Call<ApiWrapper<Device>>, response: Response<ApiWrapper<Device>>) {
                    if (response.isSuccessful)
                        super.onResponse(call, response)
                    else {
                        val gson = Gson()
                        // A failed response is assumed to carry an error body. The non-null
                        // assertion throws if it does not.
                        val apiError: ApiError = gson.fromJson<ApiError>(response.errorBody()!!.charStream(), ApiError::class.java)
                        // 13003: the device is already registered; offer to override it
                        if (apiError.error.code == 13003) {

                            DialogManager.getOverrideDeviceDialog(this@ActivityReplaceVitalsDevice, Runnable {
                                val callB: Call<ApiWrapper<Device>>
                                // a POST request was adding a new device, anything else was replacing one
                                if (call.request().method == "POST") {
                                    // The override is sent as an add or a replace, matching the
                                    // request that failed.
                                    val device = Device.getDeviceInstance(mType!!, macAddress, deviceName)!!
                                    callB = ApiCaller.getInstance().addDeviceOverride(device)
                                    callB.enqueue(callbackRef)
                                } else {
                                    // The replace path looks up the stored device of this type
                                    // again to get the id it overrides.
                                    val id = Storage.getDevice(mType).id!!
                                    val device = Device.getDeviceInstance(mType!!, macAddress, deviceName)!!
                                    callB = ApiCaller.getInstance().replaceDeviceOverride(id, device)
                                    callB.enqueue(callbackRef)
                                }
                            }, Runnable { this@ActivityReplaceVitalsDevice.finish() }).show()
                        } else {
                            val dialog = DialogManager.getErrorDialog(this@ActivityReplaceVitalsDevice, apiError)
                            // Pressing OK on the error dialog also closes this screen.
                            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok)) { dialog, which -> this@ActivityReplaceVitalsDevice.finish() }
                            dialog.show()
                        }
                    }
                }

                // The old stored device of this type is removed before the new one from the
                // response is saved. The search screen is then opened for the same device type.
                override fun onResponse(obj: ApiWrapper<Device>?) {
                    Storage.removeVitalsDevice(mType)
                    Storage.saveVitalsDevice(obj!!.data)
                    finish()
                    startActivity(Intent(this@ActivityReplaceVitalsDevice, VitasMachineSearchingActivity::class.java)
                            .putExtra("device_type", mType))
                }
            }

            // For example, if no device of this type is stored yet, this takes the add path. If
            // one is already stored, its id is replaced with the new MAC address and name.
            if (Storage.getDevice(mType) == null) {
                val device = Device.getDeviceInstance(mType!!, macAddress, deviceName)!!
                call = ApiCaller.getInstance().addDevice(device)
                call.enqueue(callbackRef)
            } else {
                val id = Storage.getDevice(mType).id!!
                val device = Device.getDeviceInstance(mType!!, macAddress, deviceName)!!
                call = ApiCaller.getInstance().replaceDevice(id, device)
                call.enqueue(callbackRef)
            }
        })

        // Answering "no" closes the screen without contacting the server.
        mBinding.no.setOnClickListener { finish() }
    }
}
