/*
 * Validates the login form, then sends the login request. The three fields are country code, phone
 * number and password. The first failing check shows its hint in an alert and stops. Otherwise the
 * code and the digits-only number are joined into the account. That account goes with the password
 * and the stored FCM token to ConnectEvent.login, and LoginResultCallback handles the reply.
 */
package app.drawer;

import android.content.res.Resources;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.flyingwing.android.widget.SubWindow;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.connect.ConnectEvent;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.Login;

final public class LoginClickListener implements View.OnClickListener {

	public final Login activity;
	public final EditText[] editTexts;
	public final Resources resources;

	public LoginClickListener(
			Login activity,
			EditText[] editTexts,
			Resources resources) {
		this.activity = activity;
		this.editTexts = editTexts;
		this.resources = resources;
	}

	@Override
	public final void onClick(View view) {
		// tip stays null only when every check passes, which selects the login branch below.
		String tip = null;
		// A trimmed code shorter than two characters, such as "+" alone, is rejected. The number
		// must keep at least one digit, and the password must be 6 to 16 characters inclusive.
		if (editTexts[0].getText()
				.toString()
				.trim()
				.length() < 2)
			tip = resources.getString(R.string.phone_country_calling_code_hint);
		else if (editTexts[1].getText()
				.toString()
				.replaceAll("[^0-9]", "")
				.length() == 0)
			tip = resources.getString(R.string.phone_number_hint);
		else if ((editTexts[2].getText()
				.length() < 6) ||
				(editTexts[2].getText()
						.length() > 16))
			tip = resources.getString(R.string.password_hint);

		// Checks run in order, so only the first failure is reported. For example, a valid code
		// with an empty number reports the number hint even if the password is also too short.
		if (!TextUtils.isEmpty(tip))
			SubWindow.alertBuilderMessage(
					activity,
					resources.getString(
							R.string.login),
					tip);
		else {
			// Example: code "+1 " and number "(555) 123-4567" give account "+15551234567", because
			// the code is trimmed and every non-digit is stripped from the number.
			String account = editTexts[0].getText()
					.toString()
					.trim() +
					editTexts[1].getText()
							.toString()
							.replaceAll("[^0-9]", "");
			// Try login
			StorageInteractor storage = StorageInteractor.getInstance();
			// The Handler is created on the thread running onClick, so LoginResultCallback runs
			// there. The tapped view is passed so it can serve as the shared transition element.
			ConnectEvent.getInstance()
					.login(
							activity,
							account,
							editTexts[2].getText()
									.toString(),
							storage
									.readFCMToken(),
							new Handler(new LoginResultCallback(
									activity,
									view,
									resources,
									editTexts)));
		}
	}
}
