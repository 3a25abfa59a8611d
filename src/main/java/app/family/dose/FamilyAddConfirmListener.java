/*
 * Checks the country-code and phone-number fields, joins them, and validates the result with
 * libphonenumber using US as the default region. A valid number is sent in E.164 form to the
 * server, either as a health-team caregiver or as a family member, depending on the launching
 * intent. A Handler receives the server's member JSON. It sets it as the activity result, opens
 * the permission or invite screen with shared-element transitions, and finishes the activity. Any
 * input error shows an alert and stops before a request is made.
 */
package app.family.dose;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;

import com.flyingwing.android.widget.SubWindow;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.connect.ConnectEvent;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.family.FamilyAdd;
import com.velvivio.tallavo.view.family.FamilyInvite;
import com.velvivio.tallavo.view.family.FamilyPermission;

import org.json.JSONObject;

public class FamilyAddConfirmListener implements View.OnClickListener {
    public final FamilyAdd add;
    public final Resources resources;
    public final Toolbar   toolbar;
    public final Button    button;

    public FamilyAddConfirmListener(FamilyAdd add, Resources resources, Toolbar toolbar, Button button) {
        this.add = add;
        this.resources = resources;
        this.toolbar = toolbar;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        // The country code needs at least two characters, so "+" alone fails and "+1" passes. The
        // number needs at least one digit once everything else is removed. Only the first error
        // found is shown.
        String error = null;
        if (add.inputFields[0].getText().toString().trim().length() < 2) {
            error = resources.getString(R.string.phone_country_calling_code_hint);
        } else if (add.inputFields[1].getText().toString()
                .replaceAll("[^0-9]", "").length() == 0) {
            error = resources.getString(R.string.phone_number_hint);
        }
        if (!TextUtils.isEmpty(error)) {
            SubWindow.alertBuilderMessage(
                    add,
                    resources.getString(R.string.family_add_team_member),
                    error);
            return;
        }
        final String countryCode = add.inputFields[0].getText().toString().trim();
        // Non-digits are stripped and the code is prefixed. For example, "+1" and "(555) 123-4567"
        // become "+15551234567". The leading "+" on the code tells the parser the region, so "US"
        // only applies when the code has no plus.
        String phoneNumber = add.inputFields[1].getText().toString()
                .replaceAll("[^0-9]", "");
        phoneNumber = countryCode + phoneNumber;

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String isoCode = "US";
        boolean isValid = false;
        try {
            // parse throws NumberParseException for text it cannot read as a number. isValidNumber
            // then rejects numbers that parse but do not fit a known pattern for their region.
            Phonenumber.PhoneNumber phNumberProto = phoneUtil.parse(phoneNumber, isoCode);
            isValid = phoneUtil.isValidNumber(phNumberProto);
            if (isValid) {
                // Only a valid number is rewritten to E.164, so the value sent to the server is
                // always that form.
                phoneNumber = phoneUtil.format(phNumberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
            }
        } catch (NumberParseException e) {
            // An unparsable number shows the same alert as an invalid one.
            SubWindow.alertBuilderMessage(
                    add, resources.getString(R.string.sign_up),
                    resources.getString(R.string.sign_up_mobile_number_invalid));
            return;
        }
        if (isValid) {
            // A final copy is needed because the anonymous Handler callback and the requests below
            // capture the number.
            final String validPhonenumber = phoneNumber;
            // Without an explicit Looper, the Handler binds to the calling thread's looper, so the
            // callback runs on the UI thread. It treats msg.obj as the member JSONObject and reads
            // nothing else from the message.
            Handler handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    JSONObject out = (JSONObject) msg.obj;

                    // The result is set before the next activity starts, so a caller waiting on
                    // this activity receives the member JSON when it finishes.
                    add.setResult(Activity.RESULT_OK,
                            new Intent()
                                    .putExtra("member",
                                            out.toString()));
                    Pair<View,
                            String> p = Pair.create(toolbar, "toolbar");
                    Pair<View,
                            String> q = Pair.create(button, "sharedElement");
                    Bundle b = ActivityOptionsCompat.makeSceneTransitionAnimation(add, p, q).toBundle();

                    // Caregivers that already have a member uuid go to the permission screen
                    boolean canInvite = add.getIntent().getBooleanExtra("isAddCaregiver", false);
                    // canInvite becomes true only when the intent marks a caregiver add and the
                    // returned member has a non-empty uuid. Every other case opens FamilyInvite.
                    if (TextUtils.isEmpty(StorageInteractor.getInstance()
                            .optFamiliesMemberUuid(out))) {
                        canInvite = false;
                    }
                    add.startActivity(
                            new Intent(add, canInvite ? FamilyPermission.class : FamilyInvite.class)
                                    .putExtra("member", out.toString()),
                            b);
                    // finish runs right after startActivity, so this screen leaves the back stack
                    // once the next one opens.
                    add.finish();
                    return false;
                }
            });
            StorageInteractor storage = StorageInteractor.getInstance();

            // A caregiver add passes the canReceive and canAccess extras, each defaulting to true
            // when absent. A family add sends just the token and the number.
            if (add.getIntent().getBooleanExtra("isAddCaregiver", false)) {

                ConnectEvent.getInstance()
                        .addHealthTeam(add, storage.readLoginToken(), validPhonenumber,
                                add.getIntent().getBooleanExtra("canReceive", true),
                                add.getIntent().getBooleanExtra("canAccess", true), handler);
            } else {

                ConnectEvent.getInstance()
                        .addFamily(add, storage.readLoginToken(), validPhonenumber, handler);
            }
        } else {
            // Reached when the number parsed but failed validation. It shows the same alert as the
            // parse-error branch.
            String phoneNumberNotValidHint = resources.getString(R.string.sign_up_mobile_number_invalid);
            SubWindow.alertBuilderMessage(
                    add, resources.getString(R.string.sign_up),
                    phoneNumberNotValidHint);
        }
    }
}
