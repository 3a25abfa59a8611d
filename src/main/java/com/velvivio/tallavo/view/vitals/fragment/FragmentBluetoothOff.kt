/*
 * Shows a Bluetooth-off notice whose OK button turns on the default adapter and recreates the host
 * activity so its setup runs again.
 */
package com.velvivio.tallavo.view.vitals.fragment

import android.bluetooth.BluetoothAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import com.velvivio.tallavo.R
import com.velvivio.tallavo.databinding.FragmentBluetoothOffBinding

class FragmentBluetoothOff: Fragment() {
    lateinit var mBinding: FragmentBluetoothOffBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_bluetooth_off, container, false)
        mBinding.ok.setOnClickListener {
            // enable() only starts switching the radio on and returns at once.
            BluetoothAdapter.getDefaultAdapter().enable()
            activity?.recreate()
        }
        return mBinding.root
    }
}
