/*
 * Handles the login reply posted through a Handler. Message what 0 requests a data sync through
 * ScheduleService and prepares an intent to Main flagged isAfterLogin. What 1 prepares an intent
 * to Verification carrying the sender and the entered phone, with the tapped view as a shared
 * element. When an intent was built, a progress dialog shows and the activity starts 3.5 seconds
 * later.
 */
package app.drawer;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;

import com.flyingwing.android.util.Utils;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.service.ScheduleService;
import com.velvivio.tallavo.view.Login;
import com.velvivio.tallavo.view.Main;
import com.velvivio.tallavo.view.Verification;

final public class LoginResultCallback implements Handler.Callback {
	
	public final Login activity;
	public final View view;
	public final Resources resources;
	public final EditText[] editTexts;
	
	public LoginResultCallback(Login activityArg, View viewArg, Resources resourcesArg, EditText[] editTextArg) {
		activity = activityArg;
		view = viewArg;
		resources = resourcesArg;
		editTexts = editTextArg;
	}

	@Override
	public final boolean handleMessage(Message msg) {
		Intent intent = null;
		Bundle bundle = null;
		// what 0 leads to Main and what 1 leads to Verification. Any other value builds nothing.
		if (msg.what == 0) {
			// Notice, companion object in Kotlin will be created as a Java class with
			// name as `Companion`!
			ScheduleService.Companion.syncDataWithServer(activity);
			// A scene transition with no shared elements, used for the move to Main.
			bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(activity)
					.toBundle();
			// Utils.getBackDifferentTaskIntent builds the intent to Main, and the isAfterLogin
			// extra marks this start as following a login.
			intent = Utils.getBackDifferentTaskIntent(activity, Main.class);
			intent.putExtra("isAfterLogin", true);
		} else if (msg.what == 1) {
			
			// Update view transition names for set system wide unique transitionNames
        	ViewCompat.setTransitionName(view, "sharedElement");
        	
        	// Create the transition activity options with the common view
            bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    activity, Pair.create(view, "sharedElement"))
                    .toBundle();
            // The sender extra, keyed by the R.string.sender text, names Login as the origin. The
            // code and number are re-read from the fields with the same trimming and digit
            // stripping as LoginClickListener.
            intent = new Intent(activity, Verification.class);
            intent.putExtra(
                    resources.getString(R.string.sender),
                    Login.class.getName());
            intent.putExtra("countryCallingCode",
                    editTexts[0].getText()
                            .toString()
                            .trim());
            intent.putExtra(
                    "phoneNumber",
                    editTexts[1].getText()
                            .toString()
                            .replaceAll("[^0-9]", ""));
		}

		// intent is still null for any what other than 0 or 1, so no dialog or navigation happens.
		if (null != intent) {
			Dialog progressDialog = Global.getProgressDialog(activity, activity.getResources());
			progressDialog.show();
			Intent intentFinal = intent;
			Bundle bundleFinal = bundle;
			/* 执行动画 */
			new Handler().postDelayed(() -> {
				// Runs 3500 ms later on the thread that handled this message, and the dialog is
				// dismissed only after startActivity returns.
				activity.startActivity(intentFinal, bundleFinal);
				progressDialog.dismiss();
			}, 3500);
		}
		// False marks the message as not handled here, so the Handler's own handleMessage runs as
		// well.
		return false;
	}
}
