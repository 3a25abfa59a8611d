/*
 * Shows a device-not-found screen for one device type and binds that type into the layout. Retry
 * and cancel go through RetryOrCancelListener, which either raises a retry count kept on the
 * activity intent and recreates the activity, or finishes it.
 */
package com.velvivio.tallavo.view.vitals.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import com.velvivio.tallavo.R
import com.velvivio.tallavo.databinding.FragmentBpNotFoundBinding
import com.velvivio.tallavo.model.api.response.Device

class FragmentDeviceNotFound(): Fragment() {
    lateinit var mBinding: FragmentBpNotFoundBinding

    /**
     * Set only by the secondary constructor and null otherwise.
     */
    var mType: Device.Type? = null

    constructor(type: Device.Type?) : this() {
        mType = type
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_bp_not_found, container, false)
        mBinding.type = mType
        mBinding.retry.setOnClickListener(RetryOrCancelListener(0, this))
        mBinding.cancel.setOnClickListener(RetryOrCancelListener(1, this))
        return mBinding.root
    }
}
