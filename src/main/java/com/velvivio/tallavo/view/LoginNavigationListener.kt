/*
 * Routes a click by a fixed action code to one of two LoginActivity destinations. The host is
 * typed Any, but both branches cast it to LoginActivity, so any other host fails when clicked.
 */
package com.velvivio.tallavo.view

import android.content.Intent
import android.view.View
import androidx.core.app.ActivityOptionsCompat
import com.velvivio.tallavo.R
import com.velvivio.tallavo.view.widget.WebViewActivity

/**
 * Click handler shared by the login screen: action 0 opens the privacy policy,
 * action 1 opens the password login screen.
 */
class LoginNavigationListener(
    private val action: Int,
    private val host: Any
): View.OnClickListener
{
    override fun onClick(v: View)
    {
        when (action)
        {
            0 ->
                {
                    (host as LoginActivity).startActivity(Intent(host, WebViewActivity::class.java).apply {
                        putExtra("item", host.getString(R.string.drawer_privacy))
                    }, ActivityOptionsCompat.makeBasic().toBundle())
                }
            // Passes the raw field text, without trimming or digit stripping, to Login under the
            // same extra keys SignUp receives.
            1 ->
                {
                    (host as LoginActivity).startActivity(
                        Intent()
                            .putExtra("countryCallingCode", host.mBinding.edittextCountrynumber.editableText.toString())
                            .putExtra("phoneNumber", host.mBinding.edittextNumber.editableText.toString())
                            .setClass(host, Login::class.java))
                }
            else ->
                {
                    // Any code other than 0 or 1 throws when clicked, not when the listener is
                    // built.
                    throw NullPointerException()
                }
        }
    }
}
