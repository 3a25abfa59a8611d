/*
 * Opens the email setup screen from the height setup screen, forwarding its edit_type extra and
 * its profile as a string.
 */
package app.profile.nav

import android.content.Intent

import com.velvivio.tallavo.view.settings.profile.ProfileEmailSetup
import com.velvivio.tallavo.view.settings.profile.ProfileHeightSetup

class HeightToEmailNavigator(private val heightSetup: ProfileHeightSetup) : Runnable {
    override fun run() {
        val intent = Intent(heightSetup, ProfileEmailSetup::class.java)
        // A missing edit_type on the incoming intent is forwarded as null.
        intent.putExtra("edit_type", heightSetup.intent.getStringExtra("edit_type"))
        intent.putExtra("profile", heightSetup.profile.toString())
        heightSetup.startActivity(intent)
    }
}
