/*
 * Hands the scanner's device type to the connect-instruction screen along with a manual-mode flag,
 * then leaves the scanner.
 */
package app.scan;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;

import com.velvivio.tallavo.view.vitals.VitasMachineConnectInstructionActivity;
import com.velvivio.tallavo.view.vitals.VitasQrCodeScannerActivity;

/**
 * Opens the connect instructions in manual scan mode and closes the scanner with RESULT_OK.
 */
public final class ManualModeClickListener implements View.OnClickListener {
    public final VitasQrCodeScannerActivity activity;

    public ManualModeClickListener(VitasQrCodeScannerActivity vitasQrCodeScannerActivity) {
        this.activity = vitasQrCodeScannerActivity;
    }

    @Override
    public final void onClick(View view) {
        VitasQrCodeScannerActivity activity = this.activity;

        Intent intent = (new Intent(activity, VitasMachineConnectInstructionActivity.class))
                .putExtra("device_type", activity.deviceType)
                .putExtra("scan_mode_manual", true);

        activity.startActivity(intent);
        // setResult has to come before finish for the caller to receive RESULT_OK. The instruction
        // screen is started first, so it takes over as the scanner closes.
        activity.setResult(Activity.RESULT_OK);
        activity.finish();

    }
}
