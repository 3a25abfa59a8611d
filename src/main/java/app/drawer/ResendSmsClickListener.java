/*
 * Click handler for resending the verification SMS that first asks for confirmation in a dialog;
 * the confirm action does the sending.
 */
package app.drawer;

import android.content.res.Resources;
import android.view.View;

import com.flyingwing.android.widget.SubWindow;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.view.Verification;

public final class ResendSmsClickListener implements View.OnClickListener {
    public final Verification activity;
    public final Resources resources;
    public final String phoneNumber;

    public ResendSmsClickListener(Verification activity, Resources resources, String phoneNumber) {
        this.activity = activity;
        this.resources = resources;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view goes to the action so it can be disabled once the SMS request answers.
        SubWindow.alertBuilderConfirm(activity, resources.getString(R.string.send_sms), new SendSmsConfirmAction(activity, phoneNumber, view, resources));
    }
}
