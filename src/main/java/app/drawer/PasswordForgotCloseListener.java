/*
 * Close-button handler that ends the password-reset screen through
 * ActivityCompat.finishAfterTransition, reversing its enter transition where supported.
 */
package app.drawer;

import android.view.View;

import androidx.core.app.ActivityCompat;

import com.velvivio.tallavo.view.PasswordForgot;

public class PasswordForgotCloseListener implements View.OnClickListener {

	public final PasswordForgot activity;

	public PasswordForgotCloseListener(PasswordForgot activityArg) {
		activity = activityArg;
	}

	@Override
	public void onClick(View view) {
		ActivityCompat.finishAfterTransition(activity);
	}
}
