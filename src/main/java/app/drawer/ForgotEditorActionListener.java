/*
 * Makes the keyboard's Done action on the password-reset screen click the given button.
 */
package app.drawer;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.velvivio.tallavo.view.PasswordForgot;

public class ForgotEditorActionListener implements TextView.OnEditorActionListener {

	public final Button button;

	public ForgotEditorActionListener(PasswordForgot activity, Button buttonArg) {
		button = buttonArg;
	}

	@Override
	public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
		// Only IME_ACTION_DONE clicks the button, and other editor actions are ignored.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			button.performClick();
		}
		// False leaves the action unconsumed, so the default Done handling still follows.
		return false;
	}
}
