/*
 * Handles clicks for FragmentContactSupport and casts host to that fragment. Action 1 builds a
 * prefilled support e-mail from the device type, the stored login account, the phone model and the
 * Android version.
 */
package com.velvivio.tallavo.view.vitals.fragment

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.View
import com.velvivio.tallavo.R
import com.velvivio.tallavo.model.api.response.Device
import com.velvivio.tallavo.model.storage.StorageInteractor

// action 0 closes the screen, action 1 opens a support e-mail
class SupportActionListener(private val action: Int, private val host: Any): View.OnClickListener {
    override fun onClick(view: View) {
        when (action) {
            0 -> {
                (host as FragmentContactSupport).activity?.finish()
            }
            1 -> {
                // Every type other than BP, null included, gets the glucose wording. For example,
                // BP gives "blood pressure monitor" and null gives "blood glucose monitor".
                val emailContent = "Hi Acme Support, I’m having trouble connecting my blood " + (if ((host as FragmentContactSupport).mType == Device.Type.BP) {"pressure"} else {"glucose"}) + " monitor to my app, can you please help? My user account is ${StorageInteractor.getInstance().readLoginAccount()}" + "\nMobile Model:" + Build.MODEL  + "\nAndroid Version:" + Build.VERSION.RELEASE + "\n-----------"
                // ACTION_SENDTO with a mailto URI offers only apps that handle e-mail.
                val intent =  Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@acme.example"))
                // The subject says BPM for BP and BGM for any other type.
                intent.putExtra(Intent.EXTRA_SUBJECT, "Can’t get " + (if (host.mType == Device.Type.BP) {"BPM"} else {"BGM"}) + " to connect")
                intent.putExtra(Intent.EXTRA_TEXT, emailContent)
                // Started from the fragment, so the result comes back to
                // FragmentContactSupport.onActivityResult under REQUEST_EMAIL.
                host.startActivityForResult(Intent.createChooser(intent, host.getString(R.string.via_common)), host.REQUEST_EMAIL)
            }
            else -> {
                // Any action code other than 0 or 1 throws.
                throw NullPointerException()
            }
        }
    }
}
