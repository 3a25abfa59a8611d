/*
 * Validates the sign-up form and, when every field passes, normalises the phone number with
 * libphonenumber and sends the sign-up request, whose reply goes to SignUpSuccessHandler. Fields
 * are indexed 0 country code, 1 phone number, 2 name, 3 password and 4 password confirmation. Any
 * failure shows an alert titled with the sign-up string.
 */
package app.drawer;

import android.content.res.Resources;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.flyingwing.android.widget.SubWindow;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.connect.ConnectEvent;
import com.velvivio.tallavo.view.SignUp;

public final class SignUpSubmitListener implements View.OnClickListener {

    public final SignUp activity;
    public final EditText[] fields;
    public final Resources resources;

    public SignUpSubmitListener(SignUp activity, EditText[] fields, Resources resources) {
        this.activity = activity;
        this.fields = fields;
        this.resources = resources;
    }

    @Override
    public final void onClick(View view) {
        // Empty means no error; the checks run in order and only the first failing one sets the
        // message.
        String alertMessage = "";
        // A lone "+" is too short, while "+1" passes.
        if (fields[0].getText().toString().trim().length() < 2) {
            alertMessage = resources.getString(R.string.phone_country_calling_code_hint);
        } else if (fields[1].getText().toString().replaceAll("[^0-9]", "").length() == 0) {
            alertMessage = resources.getString(R.string.phone_number_hint);
        } else if (fields[2].getText().toString().trim().length() == 0) {
            alertMessage = resources.getString(R.string.name_hint);
        } else if (fields[3].getText().length() < 6) {
            alertMessage = resources.getString(R.string.password_hint);
        } else if (fields[4].getText().length() < 1) {
            alertMessage = resources.getString(R.string.password_confirm_hint);
        } else if (!fields[4].getText().toString().equals(fields[3].getText().toString())) {
            alertMessage = resources.getString(R.string.password_no_match);
        }

        if (!TextUtils.isEmpty(alertMessage)) {
            SubWindow.alertBuilderMessage(activity,
                    resources.getString(R.string.sign_up),
                    alertMessage);
        } else {
            // Example: "+1" and "(555) 123-4567" give "+15551234567".
            String phoneNumber = fields[0].getText().toString().trim() + fields[1].getText().toString().replaceAll("[^0-9]", "");

            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            try {
                // "US" is the default region, which libphonenumber uses only when the number has
                // no leading '+'.
                Phonenumber.PhoneNumber phoneNumberObj = phoneUtil.parse(phoneNumber, "US");
                boolean isValid = phoneUtil.isValidNumber(phoneNumberObj);
                if (isValid) {
                    // E164 yields the '+' and digits form, such as "+15551234567", and that is
                    // what gets sent.
                    String formattedPhoneNumber = phoneUtil.format(phoneNumberObj, PhoneNumberUtil.PhoneNumberFormat.E164);

                    // The name is trimmed but the password is sent exactly as typed.
                    ConnectEvent.getInstance().signUp(activity, formattedPhoneNumber,
                            fields[2].getText().toString().trim(),
                            fields[3].getText().toString(),
                            new Handler(new SignUpSuccessHandler(activity, resources, fields)));
                } else {
                    alertMessage = resources.getString(R.string.sign_up_mobile_number_invalid);
                    SubWindow.alertBuilderMessage(activity,
                            resources.getString(R.string.sign_up),
                            alertMessage);
                }
            } catch (NumberParseException e) {
                // unparseable numbers are reported as invalid
                SubWindow.alertBuilderMessage(activity,
                        resources.getString(R.string.sign_up),
                        resources.getString(R.string.sign_up_mobile_number_invalid));
            }
        }
    }
}
