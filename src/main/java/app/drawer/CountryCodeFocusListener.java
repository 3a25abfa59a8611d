/*
 * Focus listener for the password-reset phone form. The field at index 0 is the country calling
 * code: on any focus change it is filled from Global.getCountryCode when empty, or given a leading
 * plus when missing. Every other field is tinted gray while unfocused and restored when focused.
 */
package app.drawer;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.EditText;

import app.layout.UiHelpers;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.view.PasswordForgot;

public class CountryCodeFocusListener implements View.OnFocusChangeListener {
	public final PasswordForgot activity;
	public final int index;
	public final EditText[] editTexts;
	public CountryCodeFocusListener(PasswordForgot activityArg,
			int indexArg,
			EditText[] editTextArg) {
		activity = activityArg;
		index = indexArg;
		editTexts = editTextArg;
	}
	@Override
	public void onFocusChange(View view, boolean b) {
		// Index 0 acts on both gaining and losing focus, and the flag b is ignored for it.
		if (0 == index) {
			if (editTexts[0].getText()
					.length() == 0) {
				// Global.getCountryCode is called with the application context and "+1" as its
				// second argument.
				String code = Global.getCountryCode(
						activity.getApplicationContext(),
						"+1");
				editTexts[0].setText(code);
			} else if (!editTexts[0].getText()
					.toString()
					.startsWith("+")) {
				// Example: typed text 886 becomes +886, while text that already starts with + is
				// left as it is.
				String code = UiHelpers.newBuilderWith("+")
						.append(editTexts[0].getText()
								.toString())
						.toString();
				editTexts[0].setText(code);
			}
		} else {
			// The gray SRC_IN filter marks an unfocused field, and clearing it restores the
			// background's own color on focus.
			if (b)
				editTexts[index].getBackground()
						.clearColorFilter();
			else
				editTexts[index].getBackground()
						.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
		}
	}
}
