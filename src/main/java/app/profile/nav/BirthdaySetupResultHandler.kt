/*
 * On message code 1, reports RESULT_OK with an empty intent to the birthday setup screen's caller,
 * then returns to the previous page.
 */
package app.profile.nav

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Message

import com.velvivio.tallavo.view.settings.profile.ProfileBirthdaySetup

class BirthdaySetupResultHandler(private val birthdaySetup: ProfileBirthdaySetup) :
    Handler.Callback {

    override fun handleMessage(msg: Message): Boolean {
        if (msg.what == 1) {
            val intent = Intent()
            birthdaySetup.setResult(Activity.RESULT_OK, intent)
            birthdaySetup.goBackToPreviousPage()
        }
        // Returning false lets the owning Handler's own handleMessage run as well.
        return false
    }

}
