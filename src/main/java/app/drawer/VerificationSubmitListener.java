/*
 * Checks that the entered verification code is four digits, then sends it with the phone number to
 * ConnectEvent.verificationAccount. On the reply it stores the returned phone and token, passes
 * the token to the registration check, sets up and syncs the schedule service, and opens Main.
 * Invalid input instead shows an alert titled with the verify_account string.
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
import com.velvivio.tallavo.view.PasswordForgot;
import com.velvivio.tallavo.view.Verification;

import org.json.JSONObject;

public class VerificationSubmitListener implements View.OnClickListener {

    public final Verification activity;
    public final EditText codeField;
    public final Resources resources;
    public final Intent intent;
    public final String phoneNumber;

    public VerificationSubmitListener(Verification activity, EditText codeField, Resources resources, Intent intent, String phoneNumber) {
        this.activity = activity;
        this.codeField = codeField;
        this.resources = resources;
        this.intent = intent;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public void onClick(View v) {
        String verificationCode = codeField.getText().toString();
        // Null means no error, and TextUtils.isEmpty treats null and empty alike.
        String alertMessage = null;

        if (verificationCode.trim().length() == 0) {
            alertMessage = resources.getString(R.string.verify_account_hint);
        } else if (verificationCode.trim().length() != 4) {
            alertMessage = resources.getString(R.string.verify_account_format_no_match);
        } else {
            for (int i = 0; i < verificationCode.length(); i++) {
                // Accepts only '0' to '9', the characters between '/' and ':'; the loop checks the
                // untrimmed text and does not stop early, so "12a4" gets the format message.
                if (!(verificationCode.charAt(i) > '/' && verificationCode.charAt(i) < ':')) {
                    alertMessage = resources.getString(R.string.verify_account_format_no_match);
                }
            }
        }

        if (!TextUtils.isEmpty(alertMessage)) {
            SubWindow.alertBuilderMessage(activity,
                    resources.getString(R.string.verify_account),
                    alertMessage);
        } else {
            // A PasswordForgot sender takes the first branch and any other sender the second; both
            // reply callbacks run the same steps.
            if (PasswordForgot.class.getName().equals(intent.getStringExtra(resources.getString(R.string.sender)))) {
                ConnectEvent.getInstance().verificationAccount(activity, phoneNumber, verificationCode, new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        // message.obj must be a JSONObject; optString returns an empty string for
                        // a missing key.
                        JSONObject obj = (JSONObject)(message.obj);
                        // The stored phone comes from the server reply, not from the phoneNumber
                        // field used for the request.
                        StorageInteractor.getInstance().writeLoginAccountAsync(obj.optString("phone"), null);
                        StorageInteractor.getInstance().writeLoginTokenAsync(obj.optString("token"), null);
                        // The same token read from the reply is handed to the registration check.
                        CustomFirebaseInstanceIdService.checkRegistrationIdIsDifferent(activity, obj.optString("token"));
                        ScheduleService.Companion.settingSchedules(new Intent(activity, ScheduleService.class), activity);
                        ScheduleService.Companion.syncDataWithServer(activity);
                        Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(activity).toBundle();
                        // The intent is built by Utils.getBackDifferentTaskIntent and carries
                        // isAfterLogin set to true.
                        Intent mainIntent = Utils.getBackDifferentTaskIntent(activity, Main.class);
                        mainIntent.putExtra("isAfterLogin", true);
                        activity.startActivity(mainIntent, bundle);
                        return false;
                    }
                }));
            } else {
                // Same steps as the PasswordForgot branch: store phone and token, check
                // registration, set up schedules and sync, then open Main.
                ConnectEvent.getInstance().verificationAccount(activity, phoneNumber, verificationCode, new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        JSONObject obj = (JSONObject)(message.obj);
                        StorageInteractor.getInstance().writeLoginAccountAsync(obj.optString("phone"), null);
                        StorageInteractor.getInstance().writeLoginTokenAsync(obj.optString("token"), null);
                        CustomFirebaseInstanceIdService.checkRegistrationIdIsDifferent(activity, obj.optString("token"));
                        ScheduleService.Companion.settingSchedules(new Intent(activity, ScheduleService.class), activity);
                        ScheduleService.Companion.syncDataWithServer(activity);
                        Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(activity).toBundle();
                        Intent mainIntent = Utils.getBackDifferentTaskIntent(activity, Main.class);
                        mainIntent.putExtra("isAfterLogin", true);
                        activity.startActivity(mainIntent, bundle);
                        return false;
                    }
                }));
            }
        }
    }
}
