/*
 * Shows a support prompt for one device type. Its cancel and contact buttons hand off to
 * SupportActionListener, which either finishes the activity or opens an e-mail chooser from this
 * fragment. When that chooser comes back canceled, onActivityResult finishes the activity as well.
 */
package com.velvivio.tallavo.view.vitals.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import com.velvivio.tallavo.R
import com.velvivio.tallavo.databinding.FragmentContactSupportBinding
import com.velvivio.tallavo.model.api.response.Device

class FragmentContactSupport(): Fragment() {
    lateinit var mBinding: FragmentContactSupportBinding
    /**
     * Set only by the secondary constructor. The layout binding and SupportActionListener read it
     * to choose BP or glucose wording.
     */
    var mType: Device.Type? = null
    /**
     * Request code that onActivityResult matches against.
     */
    val REQUEST_EMAIL = 101

    constructor(type: Device.Type?) : this() {
        mType = type
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a canceled result closes the activity. Any other result leaves this screen showing.
        if (requestCode == REQUEST_EMAIL && resultCode == Activity.RESULT_CANCELED) {
            activity?.finish()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_contact_support, container, false)
        mBinding.type = mType
        mBinding.cancel.setOnClickListener(SupportActionListener(0, this))
        mBinding.contactSupport.setOnClickListener(SupportActionListener(1, this))
        return mBinding.root
    }
}
