/*
 * Shows DialogManager's permission-explanation dialog built with false. It cannot be cancelled,
 * and its OK button is handled by LocationPermissionListener.
 */
package app.drawer;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.velvivio.tallavo.R;
import com.velvivio.tallavo.view.Main;
import com.velvivio.tallavo.view.widget.DialogManager;

final public class PermissionDeniedDialogRunnable implements Runnable {
	
	public final Main main;
	public PermissionDeniedDialogRunnable(Main mainArg) {
		main = mainArg;
	}

	@Override
	public final void run() {
		AlertDialog dialog = DialogManager.INSTANCE.getPermissionExplainDialog(main, false);
		// Non-cancelable, so Back and taps outside the dialog do not dismiss it.
		dialog.setCancelable(false);
		// setButton replaces any positive button the dialog already had with OK.
		dialog.setButton(DialogInterface.BUTTON_POSITIVE,
				main.getString(R.string.ok),
				new LocationPermissionListener(main));
		dialog.show();
	}
}
