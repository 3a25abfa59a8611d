/*
 * Handles clicks for FragmentDeviceNotFound. host is cast to that fragment only when clicked, so
 * any other host throws a ClassCastException.
 */
package com.velvivio.tallavo.view.vitals.fragment

import android.view.View

// action 0 retries with an increased retry count, action 1 closes the screen
class RetryOrCancelListener(private val action: Int, private val host: Any): View.OnClickListener {
    override fun onClick(view: View) {
        when (action) {
            0 -> {
                // A missing extra reads as 0, so the first retry stores 1 and the second stores 2.
                val time = (host as FragmentDeviceNotFound).activity?.intent?.getIntExtra("retry_time", 0)
                host.activity?.intent!!.putExtra("retry_time", time!! + 1)
                host.activity?.recreate()
            }
            1 -> {
                (host as FragmentDeviceNotFound).activity?.finish()
            }
            else -> {
                // Any action code other than 0 or 1 throws.
                throw NullPointerException()
            }
        }
    }
}
