package app.drawer;

import android.Manifest;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

import com.velvivio.tallavo.view.Main;

/**
 * Requests background location as a separate step, using the same request code
 * (Main.REQUEST_CODE_LOCATION_PERMISSIONS) as the foreground request.
 */
public final class BackgroundLocationPermissionListener implements DialogInterface.OnClickListener {

    public final Main activity;

    public BackgroundLocationPermissionListener(Main activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, Main.REQUEST_CODE_LOCATION_PERMISSIONS);
    }
}
