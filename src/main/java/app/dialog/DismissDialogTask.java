/*
 * Runnable that dismisses its dialog when it is non-null and showing; any exception from the check
 * or the dismiss is swallowed, so run never throws.
 */
package app.dialog;

import android.app.Dialog;

public final class DismissDialogTask
implements Runnable {
	
	public final Dialog dialog;
	
	public DismissDialogTask(Dialog dialog) {
        this.dialog = dialog;
    }
	
	@Override
	public final void run() {
		Dialog dialog = this.dialog;

		if (dialog != null) {
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (Exception e) {
			}
		}
	}
}
