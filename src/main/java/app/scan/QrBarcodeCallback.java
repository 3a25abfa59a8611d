/*
 * Handles each decoded barcode from the scanner view. A valid address pauses the preview, confirms
 * the scan and sends an add or replace request through a DeviceApiCallback, which then saves the
 * device or shows an error dialog. The add path chooses the device model, while the replace path
 * keeps the stored device's id. An invalid scan pauses the scanner view, and a ScanResumeRunnable
 * later hides the warning and resumes it.
 */
package app.scan;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.view.View;

import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.api.ApiCaller;
import com.velvivio.tallavo.model.api.response.Device;
import com.velvivio.tallavo.model.storage.Storage;
import com.velvivio.tallavo.view.vitals.VitasQrCodeScannerActivity;
import com.velvivio.tallavo.view.widget.FormatUtils;

/**
 * Accepts only a 12-character code that converts to a valid Bluetooth MAC address and registers
 * the device with it. Anything else shows a warning for 1.6 s before the preview resumes.
 */
public final class QrBarcodeCallback implements BarcodeCallback {

    public final VitasQrCodeScannerActivity activity;
    public final BeepManager beepManager;

    public QrBarcodeCallback(VitasQrCodeScannerActivity activity, BeepManager beepManager) {
        this.activity = activity;
        this.beepManager = beepManager;
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        // Leading and trailing whitespace is dropped before the length check.
        String strResult = result.toString().trim();

        if (strResult.length() == 12) {
            strResult = FormatUtils.INSTANCE.toMacAddress(strResult);

            // checkBluetoothAddress only accepts the form XX:XX:XX:XX:XX:XX with upper-case hex
            // digits, so the conversion has to produce that form.
            if (BluetoothAdapter.checkBluetoothAddress(strResult)) {
                activity.setResult(Activity.RESULT_OK);
                activity.binding.title.setText(R.string.vitas_add_device_scanned_title);
                // Pausing the barcode view stops further results while the request is running.
                activity.binding.qrcodeScannerView.getBarcodeView().pause();
                beepManager.playBeepSoundAndVibrate();
                activity.binding.checked.setVisibility(View.VISIBLE);

                // The runnable that finishes the activity goes to the base callback. The converted
                // address is kept for override retries.
                DeviceApiCallback callback = new DeviceApiCallback(
                        activity,
                        activity,
                        null,
                        () -> activity.finish(),
                        strResult
                );

                Device device = Device.Companion.getDeviceInstance(activity.deviceType,
                        strResult, "TRI TRIO");

                // A new device whose address is in the BG whitelist is registered as the VELVERIA model.
                if (Storage.getDevice(activity.deviceType) == null) {
                    // The match is an exact string comparison with the converted address, so a
                    // whitelist entry only matches when it is written in that same form.
                    for (String macAddress : activity.getResources()
                            .getStringArray(R.array.BG_whitelist)) {
                        if (strResult.equals(macAddress)) {
                            device = Device.Companion.getDeviceInstance(activity.deviceType,
                                    strResult, "VELVERIA TD4289");
                            break;
                        }
                    }

                    ApiCaller.Companion.getInstance().addDevice(device).enqueue(callback);
                } else {
                    // Replacing keeps the stored device's id and passes a null model, and the
                    // whitelist is not checked here.
                    ApiCaller.Companion.getInstance().replaceDevice(
                                    Storage.getDevice(activity.deviceType).getId(),
                                    Device.Companion.getDeviceInstance(activity.deviceType,
                                            strResult, null)
                            )
                            .enqueue(callback);
                }
            }
            else {
                activity.binding.qrcodeScannerView.pause();
                activity.binding.warning.setVisibility(View.VISIBLE);
                activity.binding.warning.postDelayed(new ScanResumeRunnable(activity),
                        1600L);
            }
        }
        else {
            // Any length other than 12 gets the same warning and the same 1.6 s resume as an
            // invalid address.
            activity.binding.qrcodeScannerView.pause();
            activity.binding.warning.setVisibility(View.VISIBLE);
            activity.binding.warning.postDelayed(new ScanResumeRunnable(activity),
                    1600L);
        }
    }
}
