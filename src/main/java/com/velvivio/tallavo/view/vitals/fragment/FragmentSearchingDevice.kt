/*
 * Shows a searching screen for one device type, with a cancel action that behaves like pressing
 * back.
 */
package com.velvivio.tallavo.view.vitals.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import com.velvivio.tallavo.R
import com.velvivio.tallavo.databinding.FragmentVitasMachineSearchingBinding
import com.velvivio.tallavo.model.api.response.Device

class FragmentSearchingDevice(): Fragment() {
    lateinit var mBinding: FragmentVitasMachineSearchingBinding
    /**
     * Set only by the secondary constructor and passed to the layout binding.
     */
    var mType: Device.Type? = null

    constructor(type: Device.Type?) : this() {
        mType = type
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_vitas_machine_searching, container, false)
        mBinding.type = mType
        // Goes through the activity's own back handling, so what cancel does depends on that
        // activity.
        mBinding.cancelAction.setOnClickListener { activity?.onBackPressed() }
        return mBinding.root
    }
}
