/*
 * Lists the device types a user can still add: the blood pressure and blood glucose cards become
 * visible only when Storage holds no device of that type. Tapping a card opens the QR scanner for
 * that type through startActivityForResult with REQUEST_SCAN, and a RESULT_OK reply for that code
 * closes this screen. Each resume triggers a remote config fetch and activate, and the up button
 * acts like back.
 */
package com.velvivio.tallavo.view.vitals

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.velvivio.tallavo.R
import com.velvivio.tallavo.databinding.ActivityVitasAddDeviceBinding
import com.velvivio.tallavo.model.api.response.Device
import com.velvivio.tallavo.model.storage.Storage

class ActivityVitalsAddDeviceHome : AppCompatActivity() {
    lateinit var mBinding: ActivityVitasAddDeviceBinding
    val REQUEST_SCAN = 101
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBinding = DataBindingUtil.setContentView(
            this,
            R.layout.activity_vitas_add_device
        )
        // Each included card gets a Device of its own type so its layout has data to render before
        // its visibility is decided.
        mBinding.bloodPressureDevice.device = Device(Device.Type.BP)
        mBinding.bloodGlucoseDevice.device = Device(Device.Type.BG)
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        // Cards for types already stored keep whatever visibility the layout gives them and get no
        // click listener, so with both types stored no card responds to taps.
        if (Storage.getDevice(Device.Type.BP) == null) {
            val view = mBinding.bloodPressureDevice.root
            view.visibility = View.VISIBLE
            view.setOnClickListener(DeviceCardClickListener(0, this))
        }
        if (Storage.getDevice(Device.Type.BG) == null) {
            val view = mBinding.bloodGlucoseDevice.root
            view.visibility = View.VISIBLE
            view.setOnClickListener(DeviceCardClickListener(1, this))
        }
    }

    // index 0: blood pressure card, index 1: blood glucose card
    private class DeviceCardClickListener(
        private val index: Int,
        private val target: Any
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            when (index) {
                // The card index picks the type put in the scanner's extra; any other index does
                // nothing.
                0 -> (target as ActivityVitalsAddDeviceHome).startActivityForResult(
                    Intent(
                        target, VitasQrCodeScannerActivity::class.java
                    ).putExtra("device_type", Device.Type.BP), target.REQUEST_SCAN
                )
                1 -> (target as ActivityVitalsAddDeviceHome).startActivityForResult(
                    Intent(
                        target,
                        VitasQrCodeScannerActivity::class.java
                    ).putExtra("device_type", Device.Type.BG), target.REQUEST_SCAN
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        // Handling home does not return true, so the call still falls through to the superclass.
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed scan leaves this screen open so another card can be tried.
        if (requestCode == REQUEST_SCAN && resultCode == Activity.RESULT_OK) {
            finish()
        }
    }
}
