/*
 * Handles the retry tap by passing the scan screen to TallavoScan.superOnBackPressed; no scan is
 * started from here.
 */
package app.tallavo.listeners.push;

import android.view.View;

import com.velvivio.tallavo.view.pillboxes.TallavoScan;

public class ScanRetryClickListener implements View.OnClickListener {
	public final TallavoScan scan;
	
	public ScanRetryClickListener(TallavoScan scan) {
		this.scan = scan;
	}
	
	@Override
	public void onClick(View view) {
		TallavoScan.superOnBackPressed(scan);
	}
}
