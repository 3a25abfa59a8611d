/*
 * Close-button handler that ends the password-change screen through
 * ActivityCompat.finishAfterTransition, which reverses the enter transition where the platform
 * supports it.
 */
package app.drawer;

import android.view.View;

import androidx.core.app.ActivityCompat;

import com.velvivio.tallavo.view.PasswordChange;

public class PasswordChangeCloseListener implements View.OnClickListener {

	public final PasswordChange activity;

	public PasswordChangeCloseListener(PasswordChange activityArg) {
		activity = activityArg;
	}

	@Override
	public void onClick(View view) {
		ActivityCompat.finishAfterTransition(activity);
	}
}
