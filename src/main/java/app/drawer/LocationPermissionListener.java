/*
 * Dialog click handler that asks the system for coarse and fine location permissions together,
 * whichever button of its dialog is pressed.
 */
package app.drawer;

import android.Manifest;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

import com.velvivio.tallavo.view.Main;

public final class LocationPermissionListener implements DialogInterface.OnClickListener {

    public final Main activity;

    public LocationPermissionListener(Main activity) {
        this.activity = activity;
    }

    /**
     * The outcome is delivered to the activity's onRequestPermissionsResult, and the which
     * argument is not read.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Both location dialogs use REQUEST_CODE_LOCATION_PERMISSIONS, so their results arrive under the same code.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, Main.REQUEST_CODE_LOCATION_PERMISSIONS);
    }
}
