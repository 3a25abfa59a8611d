/*
 * On message code 1, sets RESULT_OK with an empty intent on the weight setup screen, then leaves
 * it by the back action.
 */
package app.profile.nav

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Message

import com.velvivio.tallavo.view.settings.profile.ProfileWeightSetup

class WeightSetupResultHandler(private val weightSetup: ProfileWeightSetup) : Handler.Callback {
    override fun handleMessage(msg: Message): Boolean {
        if (msg.what == 1) {
            val intent = Intent()
            weightSetup.setResult(Activity.RESULT_OK, intent)
            // Leaves through onBackPressed after the result is set.
            weightSetup.onBackPressed()
        }
        return false
    }
}
