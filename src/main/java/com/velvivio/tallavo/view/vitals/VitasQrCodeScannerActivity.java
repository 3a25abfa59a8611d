/*
 * Hosts a continuous QR code scanner for a device of the type given in the device_type extra.
 * onCreate binds the layout, restyles the viewfinder and sets a square framing area as wide as the
 * screen. It then starts continuous decoding with a QrBarcodeCallback and a beep manager, while a
 * separate control switches to manual mode. The CaptureManager created there shares the scanner
 * view and receives the activity's resume, pause, destroy, save-state and permission callbacks, so
 * it must exist before any of them run.
 */
package com.velvivio.tallavo.view.vitals;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;

import app.scan.ManualModeClickListener;
import app.scan.QrBarcodeCallback;

import com.google.zxing.client.android.BeepManager;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.Size;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.databinding.ActivityVitasDeviceQrcodeScannerBinding;
import com.velvivio.tallavo.model.api.response.Device;
import com.velvivio.tallavo.view.widget.DensityUtility;

public class VitasQrCodeScannerActivity extends AppCompatActivity {
    public ActivityVitasDeviceQrcodeScannerBinding binding;
    public CaptureManager captureManager;
    public Device.Type deviceType;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled results are dropped before the request code is even checked.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_vitas_device_qrcode_scanner);
        // Assumes the theme supplies an action bar; the back arrow enabled here is handled in
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The device type is a precondition: starting the screen without the extra throws instead
        // of scanning for an unknown type.
        if (!getIntent().hasExtra("device_type")) {
            throw new IllegalStateException("should init with device type");
        }
        deviceType = (Device.Type) getIntent().getSerializableExtra("device_type");
        binding.qrcodeScannerView.getViewFinder().setBackgroundResource(R.drawable.ic_img_scanner_bg);
        binding.qrcodeScannerView.getViewFinder().setLaserVisibility(false);
        binding.qrcodeScannerView.getViewFinder().setMaskColor(android.R.color.transparent);
        binding.qrcodeScannerView.getStatusView().setVisibility(View.GONE);
        binding.manualScan.setOnClickListener(new ManualModeClickListener(this));
        // The framing area is a square whose side is the screen width in pixels, e.g. 1080 by 1080
        // on a 1080 px wide screen.
        binding.qrcodeScannerView.getBarcodeView().setFramingRectSize(new Size(DensityUtility.INSTANCE.getScreenWidthPx(this), DensityUtility.INSTANCE.getScreenWidthPx(this)));
        captureManager = new CaptureManager(this, binding.qrcodeScannerView);
        // Takes settings from the launching intent and restores the capture state from
        // savedInstanceState when the activity is recreated.
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);
        BeepManager beepManager = new BeepManager(this);
        // Decoding runs continuously, and results go to QrBarcodeCallback, which also holds the
        // beep manager.
        binding.qrcodeScannerView.getBarcodeView().decodeContinuous(new QrBarcodeCallback(this, beepManager));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the capture manager after the activity's own teardown.
        captureManager.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets the first chance at each key, and only keys it does not handle
        // reach the default handling.
        return binding.qrcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow acts like back, and the item is still passed to the superclass
        // afterwards.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        captureManager.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permission results go straight to the capture manager, without the superclass call.
        captureManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The capture manager's camera preview resumes and pauses together with the activity.
        captureManager.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the capture manager store its state for the restore that initializeFromIntent
        // performs.
        captureManager.onSaveInstanceState(outState);
    }

}
