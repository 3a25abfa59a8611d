/*
 * Handles the email screen's clicks, with the index given at construction choosing the action.
 * Index 0 acts as back, 1 opens the soft keyboard on the clicked view and shows the keyboard
 * toolbar, 2 skips, and 3 validates and saves. Indices 2 and 3 write the email into the activity's
 * profile and then call gotoNextPage, and any other index throws.
 */
package com.velvivio.tallavo.view.settings.profile

import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import com.velvivio.tallavo.R
import com.velvivio.tallavo.view.widget.KeyPreImeEditText

class ProfileEmailSetupClickHandler(
    private val index: Int, private val setup: ProfileEmailSetup
) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (index) {
            0 -> {
                setup.onBackPressed()
            }
            1 -> {
                // Relies on imm having been set in onCreate before any click arrives.
                setup.imm!!.showSoftInput(
                    view, InputMethodManager.SHOW_IMPLICIT
                )
                setup.findViewById<View>(R.id.profile_email_setup)
                    .findViewById<View>(R.id.kb_toolbar).visibility = View.VISIBLE
            }
            2 -> {
                var email: String? = null
                // Skip restores the email the screen started with. If there was none, put with
                // null removes the key.
                if (!setup.orgProfile.isNull("email") && setup.orgProfile.optString("email") != "null") {
                    email = setup.orgProfile.optString("email")
                }
                setup.profile.put("email", email)
                setup.gotoNextPage(view)
            }
            3 -> {
                // An empty field gets its own message and stops here, before the format check.
                if (setup.findViewById<KeyPreImeEditText>(R.id.profile_email_setup_edt_email).text.toString()
                    == ""
                ) {
                    Toast.makeText(
                        setup.applicationContext,
                        setup.getString(R.string.profile_email_errormsg_empty),
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }

                // Only a value that passes isEmailValid is stored; otherwise a toast is shown and
                // the profile is unchanged.
                if (setup.isEmailValid(setup.findViewById<KeyPreImeEditText>(R.id.profile_email_setup_edt_email).text.toString())) {
                    setup.profile.put(
                        "email",
                        setup.findViewById<KeyPreImeEditText>(R.id.profile_email_setup_edt_email).text.toString()
                    )
                    setup.gotoNextPage(view)
                } else {
                    Toast.makeText(
                        setup.applicationContext,
                        setup.getString(R.string.profile_email_errormsg_invalid),
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
            }
            else -> throw NullPointerException()
        }

    }
}
