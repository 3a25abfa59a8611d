/*
 * Runs one of two steps posted from onResume: index 0 focuses the email field and index 1 clicks
 * it so its click handler opens the keyboard. Any other index throws.
 */
package com.velvivio.tallavo.view.settings.profile

import com.velvivio.tallavo.R
import com.velvivio.tallavo.view.widget.KeyPreImeEditText

class ProfileEmailSetupDelayedTask(
    private val index: Int, private val setup: ProfileEmailSetup
) : Runnable {
    override fun run() {
        if (index == 0) {
            setup.findViewById<KeyPreImeEditText>(R.id.profile_email_setup_edt_email).also {
                it.requestFocus()
            }
        } else if (index == 1) {
            setup.findViewById<KeyPreImeEditText>(R.id.profile_email_setup_edt_email).performClick()
        } else {
            throw NullPointerException()
        }
    }
}
