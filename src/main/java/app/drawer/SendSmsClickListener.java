/*
 * Validates the country code and phone number on the password-reset screen, then asks ConnectEvent
 * to send an SMS to the joined account. When the reply arrives, it opens Verification with the
 * tapped button as a shared element. It passes PasswordForgot as the sender, plus the code and the
 * digits-only number.
 */
package app.drawer;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;

import com.flyingwing.android.widget.SubWindow;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.connect.ConnectEvent;
import com.velvivio.tallavo.view.PasswordForgot;
import com.velvivio.tallavo.view.Verification;

public class SendSmsClickListener implements View.OnClickListener{

	public final PasswordForgot activity;
	public final EditText[] editTexts;
	public final Resources resources;
	public SendSmsClickListener(PasswordForgot activityArg,
			EditText[] editTextArg,
			Resources resourcesArg) {
		activity = activityArg;
		editTexts = editTextArg;
		resources = resourcesArg;
	}
	@Override
	public void onClick(View view) {
        // tip stays null only when both checks pass.
        String tip = null;
        // The trimmed code must be at least two characters, and the number must keep at least one
        // digit once non-digits are removed.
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
        // The first failing hint is shown under the password-reset title, and no SMS is requested.
        if (!TextUtils.isEmpty(tip))
            SubWindow.alertBuilderMessage(
            		activity,
                    resources.getString(R.string.password_reset),
                    tip);
        else {
            // Example: " +44" and "07 700-900" give "+4407700900", with the code trimmed and the
            // number stripped to digits.
            String account = editTexts[0].getText()
                    .toString()
                    .trim() +
                    editTexts[1].getText()
                            .toString()
                            .replaceAll("[^0-9]", "");
			// The Handler is created on the thread running onClick. Its callback does not read
			// msg, so any reply opens Verification.
			ConnectEvent.getInstance()
					.sendSms(
							activity,
							account,
							new Handler(new Handler.Callback() {
								@Override
								public boolean handleMessage(Message msg) {
		        					// Create the transition activity options with the common view
		        		            Pair<View, String> pair = Pair.create(
		        		                    view, "sharedElement");
		        		            // The tapped view is paired with the name "sharedElement" for
		        		            // the scene transition.
		        		            Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
		        		                    activity,
		        		                    pair).toBundle();
		        		            // The field values are read when the reply arrives, so any
		        		            // edits made while waiting are what get passed on.
		        		            Intent intent = new Intent(activity, Verification.class);
		        		            // The sender, keyed by the R.string.sender text, is
		        		            // PasswordForgot's class name.
		        		            intent.putExtra(
											resources.getString(R.string.sender),
											PasswordForgot.class.getName());
		        		            intent.putExtra("countryCallingCode",
		        		                    editTexts[0].getText()
		        		                            .toString()
		        		                            .trim());
		        		            intent.putExtra(
		        		            		"phoneNumber",
		        		                    editTexts[1].getText()
		        		                            .toString()
		        		                            .replaceAll("[^0-9]", ""));

                                    activity.startActivity(intent, bundle);
									// False lets the Handler's own handleMessage run as well.
									return false;
								}}));
		}
	}
}
