/*
 * Runs layout-dependent setup posted from onCreate: index 0 stores the keyboard toolbar's laid-out
 * y as its resting position and index 1 starts the keyboard height provider. Other indices throw.
 */
package com.velvivio.tallavo.view.settings.profile

import android.view.View
import com.velvivio.tallavo.R

class ProfileEmailSetupLayoutTask(
    private val index: Int, private val setup: ProfileEmailSetup
) : Runnable {

    override fun run() {
        if (index == 0) {
            setup.findViewById<View>(R.id.profile_email_setup).findViewById<View>(R.id.kb_toolbar).also {
                setup.initialY = it.y
            }
        } else if (index == 1) {
            setup.keyboardHeightProvider!!.start()
        } else {
            throw NullPointerException()
        }
    }

}
