/*
 * Focus tint for the password-change fields. Every field except index 0 gets a gray SRC_IN filter
 * while unfocused, and the filter is cleared on focus.
 */
package app.drawer;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.EditText;

import com.velvivio.tallavo.view.PasswordChange;

public class PasswordFieldFocusListener implements View.OnFocusChangeListener {
	public final int index;
	public final EditText[] editTexts;

	public PasswordFieldFocusListener(PasswordChange activityArg, int indexArg, EditText[] editTextArg) {
		index = indexArg;
		editTexts = editTextArg;
	}

	@Override
	public void onFocusChange(View view, boolean b) {
		// Index 0 returns before touching any background, so its look never changes here.
		if (0 == index)
			return;

		// b is true when the field gains focus.
		if (b)
			editTexts[index].getBackground()
					.clearColorFilter();
		else
			editTexts[index].getBackground()
					.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
	}
}
