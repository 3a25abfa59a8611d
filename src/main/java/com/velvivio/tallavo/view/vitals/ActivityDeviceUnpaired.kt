/*
 * Shows a notice screen for an unpaired vitals device with every action bar control hidden, and
 * closes when its ok button is pressed.
 */
package com.velvivio.tallavo.view.vitals

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import com.velvivio.tallavo.R
import com.velvivio.tallavo.databinding.ActivityVitalsDeviceUnpairedBinding

class ActivityDeviceUnpaired : AppCompatActivity() {

    lateinit var mBinding: ActivityVitalsDeviceUnpairedBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_vitals_device_unpaired)
        // The non-null assertion throws if the activity's theme supplies no action bar.
        supportActionBar!!.setHomeButtonEnabled(false)
        supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        mBinding.ok.setOnClickListener { finish() }
    }

}
