/*
 * Opens the weight setup screen from the birthday setup screen, forwarding its edit_type extra and
 * its profile as a string.
 */
package app.profile.nav

import android.content.Intent

import com.velvivio.tallavo.view.settings.profile.ProfileBirthdaySetup
import com.velvivio.tallavo.view.settings.profile.ProfileWeightSetup

class BirthdayToWeightNavigator(private val birthdaySetup: ProfileBirthdaySetup) : Runnable {
    override fun run() {
        val intent = Intent(birthdaySetup, ProfileWeightSetup::class.java)
        // If the incoming intent has no edit_type, null is forwarded.
        intent.putExtra("edit_type", birthdaySetup.intent.getStringExtra("edit_type"))
        intent.putExtra("profile", birthdaySetup.profile.toString())
        birthdaySetup.startActivity(intent)
    }
}
