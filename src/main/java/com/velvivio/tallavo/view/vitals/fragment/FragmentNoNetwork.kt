/*
 * Shows a no-network notice whose OK button recreates the host activity, so the activity's whole
 * setup runs again from the start.
 */
package com.velvivio.tallavo.view.vitals.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import com.velvivio.tallavo.R
import com.velvivio.tallavo.databinding.ViewNoNetworkBinding

class FragmentNoNetwork: Fragment() {
    lateinit var mBinding: ViewNoNetworkBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mBinding = DataBindingUtil.inflate(inflater, R.layout.view_no_network, container, false)
        // recreate() rebuilds the activity and, with it, this fragment.
        mBinding.tallavoAddTraditionalNoNetworkBtnOk.setOnClickListener { activity?.recreate() }
        return mBinding.root
    }
}
