/*
 * Starts a Bluetooth LE device scan from the scan screen's button, after a chain of checks.
 * Without an adapter or LE support, a toast appears. With Bluetooth off, the system enable request
 * starts under request code 1. Otherwise the fine location permission is requested, and only when
 * no request is pending does the screen switch to scanning mode, clear its list and start the
 * scan. Each click also reschedules a reset of the scan 30 seconds later.
 */
package app.tallavo.listeners.push;

import android.Manifest;
import android.animation.Animator;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.flyingwing.android.net.NetworkUtils;
import com.flyingwing.android.util.Utils;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.peldeza.bluetooth.le.Liif7BleApi;
import com.velvivio.tallavo.view.pillboxes.TallavoScan;

public class ScanStartClickListener implements View.OnClickListener {
	public final TallavoScan scan;
	
	/**
	 * One instance serves every click, so removeCallbacks below can cancel the reset that the
	 * previous click posted.
	 */
	private final Runnable resetRunnable = new Runnable() {
		public void run() {
			scan.resetScan(true);
		}
	};
	
	public ScanStartClickListener(TallavoScan scan) {
		this.scan = scan;
	}
	
	@Override
	public void onClick(final View view) {
		if (!scan.isFinishing()) {
//			Ensures Bluetooth is available on the device and it is enabled
//			If Bluetooth Adapter is null then Bluetooth not supported
			BluetoothAdapter adapter = NetworkUtils.getBluetoothAdapter(scan.getApplicationContext());
			if (
					adapter == null || !NetworkUtils.isBluetoothLeSupported(scan.getApplicationContext())
			) {
				Toast.makeText(scan, scan.getString(R.string.tallavo_bluetooth_not_ready), Toast.LENGTH_SHORT).show();
			} else {
				if (!adapter.isEnabled()) {
					Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					scan.startActivityForResult(intent, 1);
				} else
//					Scans only when the fine location permission is not being requested
					if (!Utils.requestPermissionsWaitResult(scan, 3, true, Manifest.permission.ACCESS_FINE_LOCATION)) {
						scan.topText.setText(scan.getString(R.string.tallavo_scan));
						scan.bottomText.setText(scan.getString(R.string.tallavo_scan_text_bottom));
						scan.scanButton.setEnabled(false);
						scan.scanButton.setImageDrawable(ContextCompat.getDrawable(scan, R.drawable.tallavo_scan));
						final Animator animation = Global.getContinuityAlphaAnimator(scan.scanButton);
						// The running animator is stored in the button's tag under R.id.tag, so it
						// stays reachable from the button after this method returns.
						scan.scanButton.setTag(R.id.tag, animation);
						animation.start();
						
						scan.adapter.removeRangeItemFromJSONArray(0, scan.adapter.getItemCount());
						Utils.newJSONArray(scan.getIntent().getStringExtra("pillboxes"));
						// The handler and the BLE API are created on the first scan only and
						// reused by later clicks.
						if (scan.bleApi == null) {
							scan.handler = scan.createHandler();
							scan.bleApi = new Liif7BleApi(scan.getApplicationContext(), scan.handler);
						}
						scan.bleApi.scan();
					}
			}
		}
		
		// A reset runs 30 seconds after the latest click, whichever branch was taken, even when no scan
		// started.
		view.removeCallbacks(resetRunnable);
		view.postDelayed(resetRunnable, 30000);
	}
}
