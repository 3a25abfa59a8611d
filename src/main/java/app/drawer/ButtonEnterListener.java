/*
 * Lets the keyboard's Done action on the password-change screen click the given button as if it
 * were tapped.
 */
package app.drawer;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.velvivio.tallavo.view.PasswordChange;

public class ButtonEnterListener implements TextView.OnEditorActionListener {

	public final Button button;

	public ButtonEnterListener(PasswordChange activity, Button buttonArg) {
		button = buttonArg;
	}

	@Override
	public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
		// Only IME_ACTION_DONE triggers the click, so actions such as Next pass through untouched.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			button.performClick();
		}
		// Returning false leaves the action unconsumed, so the default editor handling for Done
		// still runs.
		return false;
	}
}
