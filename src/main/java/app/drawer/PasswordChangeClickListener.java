/*
 * Validates a new password and its confirmation, then sends a password change. The token comes
 * from the launching intent when PasswordForgot started the screen, and otherwise from the stored
 * login token. A normal change then shows a success alert. The forgot-password path instead stores
 * the phone and token as the login, checks the FCM registration, hands a ScheduleService intent of
 * type 5 to settingSchedules, and opens Main flagged isAfterLogin.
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

import com.flyingwing.android.util.Utils;
import com.flyingwing.android.widget.SubWindow;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.connect.ConnectEvent;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.service.CustomFirebaseInstanceIdService;
import com.velvivio.tallavo.service.ScheduleService;
import com.velvivio.tallavo.view.Main;
import com.velvivio.tallavo.view.PasswordChange;
import com.velvivio.tallavo.view.PasswordForgot;

public class PasswordChangeClickListener implements View.OnClickListener {

	public final PasswordChange activity;
	public final EditText[] editTexts;
	public final Resources resources;

	public PasswordChangeClickListener(
			PasswordChange activity,
			EditText[] editTexts,
			Resources resources) {
		this.activity = activity;
		this.editTexts = editTexts;
		this.resources = resources;
	}

	@Override
	public void onClick(View view) {
        // tip remains null only when all three checks pass.
        String tip = null;
        // The new password must be 6 to 16 characters long. The confirmation must then be
        // non-empty and exactly equal to it, including case and spaces.
        if ((editTexts[0].getText().length() < 6) ||
				(editTexts[0].getText().length() > 16))
            tip = resources.getString(R.string.password_hint);
        else if (editTexts[1].getText()
                .length() < 1)
            tip = resources.getString(R.string.password_confirm_hint);
        else if (!editTexts[1].getText()
                .toString()
                .equals(editTexts[0].getText()
                        .toString()))
            tip = resources.getString(R.string.password_no_match);
        // Only the first failing check's hint is shown, under the password-change title.
        if (!TextUtils.isEmpty(tip))
            SubWindow.alertBuilderMessage(
            		activity,
                    resources.getString(R.string.password_change),
                    tip);
        else {
        	// Read the cache token for login from phone.
			StorageInteractor storage = StorageInteractor.getInstance();
			// The sender extra, keyed by the R.string.sender text, tells which screen started this
			// one. A missing or different value counts as a normal change.
			Intent intent = activity.getIntent();
			boolean isPasswordForgot =
					PasswordForgot.class.getName()
							.equals(
									activity.getIntent()
											.getStringExtra(
													resources.
															getString(
																	R.string.sender)));
			// Example: when opened from PasswordForgot, the intent's token extra is used, and when
			// opened from anywhere else, the cached login token is used.
			String token = isPasswordForgot ?
					intent.getStringExtra("token") :
					storage.readLoginToken();

			// The reply Handler is created on the thread running onClick. The overriding
			// handleMessage does not read msg, so its path depends only on isPasswordForgot.
			ConnectEvent.getInstance()
					.passwordChange(
							activity,
							token,
							editTexts[0].getText()
									.toString(),
							new Handler(new PasswordChangeResultCallback(PasswordChangeClickListener.this) {
								@Override
								public boolean handleMessage(Message msg) {
									// On a normal change the alert is non-cancelable, and its
									// FinishClickListener is built with this callback.
									if (!isPasswordForgot) {
										// 修改密码成功
										SubWindow.alertBuilderMessage(
												activity,
												resources.getString(R.string.password_change_ok),
												false,
												new FinishClickListener(this));
										return false;
									}
									/* 发送短信验证码获取用户 Token 成功，登录 */

									// 「Account」与「Token」数据的存储
									// The two storage methods will be completed asynchronously.
									final String account = intent.getStringExtra(
											"phone");
									// Both writes pass null as their second argument and are not
									// awaited before Main starts.
									storage.writeLoginAccountAsync(account, null);
									storage.writeLoginTokenAsync(token, null);

									// After login, check and update the registered FCM token.
									CustomFirebaseInstanceIdService.checkRegistrationIdIsDifferent(
											activity,
											token);

									// The intent targets ScheduleService with extra type 5 and is
									// passed to settingSchedules along with the activity.
									ScheduleService.Companion.settingSchedules(
											new Intent(
													activity,
													ScheduleService.class)
													.putExtra(
															"type",
															5),
											activity);

									// Jump to the Main.java
									Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
											activity)
											.toBundle();
									// The intent is built and flagged exactly as on the what 0
									// path in LoginResultCallback.
									Intent mainIntent = Utils.getBackDifferentTaskIntent(
											activity,
											Main.class);
									mainIntent.putExtra("isAfterLogin", true);
									// Unlike the login path, Main starts at once with no progress
									// dialog or delay, and this activity is not finished here.
									activity.startActivity(mainIntent, bundle);
									return false;
								}
							}));
        }
	}
}
