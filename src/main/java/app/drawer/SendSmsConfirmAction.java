/*
 * Confirmation action for the resend dialog: on the positive button it asks ConnectEvent to send
 * an SMS to the stored number and routes the reply to SendSmsResultHandler.
 */
package app.drawer;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.flyingwing.android.widget.SubWindow;
import com.velvivio.tallavo.model.connect.ConnectEvent;
import com.velvivio.tallavo.view.Verification;

public final class SendSmsConfirmAction implements SubWindow.ClickAction {

    public final Verification activity;
    public final String phoneNumber;
    public final View view;
    public final Resources resources;

    public SendSmsConfirmAction(Verification activity, String phoneNumber, View view, Resources resources) {
        this.activity = activity;
        this.phoneNumber = phoneNumber;
        this.view = view;
        this.resources = resources;
    }

    @Override
    public final void action(View v, int which, Bundle extra) {
        // Any other button, such as cancel, does nothing.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // new Handler(callback) binds to the looper of the thread running this action, so the
            // result callback runs on that thread.
            ConnectEvent.getInstance().sendSms(activity, phoneNumber, new Handler(new SendSmsResultHandler(activity, view, resources)));
        }
    }
}
