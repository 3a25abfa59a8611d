/*
 * Posted 1.6 s after an invalid scan. It hides the warning and resumes the scanner view that
 * QrBarcodeCallback paused, so decoding starts again.
 */
package app.scan;

import android.view.View;

import com.velvivio.tallavo.view.vitals.VitasQrCodeScannerActivity;

public final class ScanResumeRunnable implements Runnable {
    public final VitasQrCodeScannerActivity activity;

    public ScanResumeRunnable(VitasQrCodeScannerActivity vitasQrCodeScannerActivity) {
        this.activity = vitasQrCodeScannerActivity;
    }

    @Override
    public final void run() {
        VitasQrCodeScannerActivity activity = this.activity;

        activity.binding.warning.setVisibility(View.GONE);
        activity.binding.qrcodeScannerView.resume();
    }
}
