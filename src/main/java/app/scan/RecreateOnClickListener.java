/*
 * Recreates the scanner activity when the OK button of the error dialog is pressed, which rebuilds
 * the activity and its views.
 */
package app.scan;

import android.content.DialogInterface;

public final class RecreateOnClickListener implements DialogInterface.OnClickListener {
    public final DeviceApiCallback callback;

    public RecreateOnClickListener(DeviceApiCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.callback.activity.recreate();
    }
}
