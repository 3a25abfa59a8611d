/*
 * Handles taps on the home screen in one of two modes, chosen by the integer given at
 * construction. In both modes the host must be a FragHome. Mode 0 opens HistoryCalendar with a
 * scene transition, but only when a network is available. Mode 1 works only inside Main: it
 * switches to the schedule tab once fine location is granted, and requests location permissions
 * otherwise. Any other mode throws NullPointerException.
 */
package com.velvivio.tallavo.view.fragment

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import com.flyingwing.android.net.NetworkUtils
import com.velvivio.tallavo.Global
import com.velvivio.tallavo.R
import com.velvivio.tallavo.view.Main
import com.velvivio.tallavo.view.history.HistoryCalendar

class HomeClickListener(val mode : Int, val host : Any) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (mode) {
            0 -> {
                // With no network the tap does nothing. The !! throws if the fragment has no
                // context.
                if (NetworkUtils.isAvailable((host as FragHome).context!!)) {
                    // The transition bundle is built from the host activity and passed to
                    // startActivity together with the intent.
                    val transition =
                        ActivityOptionsCompat.makeSceneTransitionAnimation(host.activity!!)
                            .toBundle()
                    val intent = Intent(host.activity, HistoryCalendar::class.java)
                    intent.putExtra("displaytype", Global.PBXDisplayTypeForSelfDoseHistory)
                    host.startActivity(intent, transition)
                }
            }
            1 -> {
                // The cast to FragHome happens first, so any other host throws ClassCastException.
                // If the activity is not Main, the tap does nothing.
                if ((host as FragHome).activity is Main) {
                    if (ContextCompat.checkSelfPermission(
                            host.requireActivity(),
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        // The extra is added only while the title shows the tallavo_add text. It
                        // is put on the activity's intent before the tab switch, so it is already
                        // there when the tab changes.
                        if (host.requireView()
                                .findViewById<TextView>(R.id.home_view_txt_title).text.toString() == host.getString(
                                R.string.tallavo_add
                            )
                        ) {
                            ((host.activity) as Main).intent.putExtra("addDeviceFromHome", "")
                        }
                        // The tab switch is called on Main itself rather than on the host's
                        // activity instance.
                        Main.gotoBottomTab(R.id.drawer_schedule)
                    } else {
                        // Only fine location is checked above, but several location permissions are
                        // requested together; background location is left out from Android 11 on.
                        ActivityCompat.requestPermissions(
                            host.requireActivity(),
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            ) else arrayOf(
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            ),
                            Main.REQUEST_CODE_LOCATION_PERMISSIONS
                        )
                    }
                }
            }
            else -> throw NullPointerException()
        }
    }
}
