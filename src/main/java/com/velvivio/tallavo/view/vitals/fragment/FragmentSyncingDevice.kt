package com.velvivio.tallavo.view.vitals.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import com.velvivio.tallavo.R
import com.velvivio.tallavo.databinding.FragmentVitasMachineSyncingBinding
import com.velvivio.tallavo.model.api.response.Device

/**
 * Shown while the found device uploads its records. The layout shows "syncing" until synced
 * reports a result; a failure offers retry and cancel.
 */
class FragmentSyncingDevice(): Fragment() {
    /**
     * Null until the view is created, which tells the host that the fragment is not shown yet.
     */
    var bindingView: FragmentVitasMachineSyncingBinding? = null
    var mType: Device.Type? = null

    constructor(type: Device.Type?) : this() {
        mType = type
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binding: FragmentVitasMachineSyncingBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_vitas_machine_syncing, container, false)
        binding.type = mType
        // Retry starts the search over; cancel leaves the screen.
        binding.retry.setOnClickListener { activity?.recreate() }
        binding.cancel.setOnClickListener { activity?.finish() }
        bindingView = binding
        return binding.root
    }

    /**
     * success true shows the synced result, false the failure with retry and cancel.
     */
    fun synced(success: Boolean) {
        bindingView?.success = success
    }
}
