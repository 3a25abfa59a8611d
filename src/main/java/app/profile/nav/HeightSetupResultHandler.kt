/*
 * On message code 1, reports RESULT_OK with an empty intent to the height setup screen's caller,
 * then returns to the previous page.
 */
package app.profile.nav

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Message

import com.velvivio.tallavo.view.settings.profile.ProfileHeightSetup

class HeightSetupResultHandler(private val heightSetup: ProfileHeightSetup) :
    Handler.Callback {

    override fun handleMessage(msg: Message): Boolean {
        if (msg.what == 1) {
            val intent = Intent()
            heightSetup.setResult(Activity.RESULT_OK, intent)
            heightSetup.goBackToPreviousPage()
        }
        // False lets the owning Handler process the message too.
        return false
    }

}
