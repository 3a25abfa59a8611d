/*
 * On message code 1, hands RESULT_OK with an empty intent back to the email setup screen's caller
 * and returns to the previous page.
 */
package app.profile.nav

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Message

import com.velvivio.tallavo.view.settings.profile.ProfileEmailSetup

class EmailSetupResultHandler(private val emailSetup: ProfileEmailSetup) : Handler.Callback {
    override fun handleMessage(msg: Message): Boolean {
        if (msg.what == 1) {
            val intent = Intent()
            emailSetup.setResult(Activity.RESULT_OK, intent)
            emailSetup.goBackToPreviousPage()
        }
        // False lets the Handler also handle the message.
        return false
    }
}
