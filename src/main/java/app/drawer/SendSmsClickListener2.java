package app.drawer;

import android.content.res.Resources;
import android.view.View;

import com.flyingwing.android.widget.SubWindow;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.view.Verification;

/**
 * Tap handler for the send-SMS view; it asks for confirmation before any request is made.
 */
public final class SendSmsClickListener2 implements View.OnClickListener {
    public final Verification activity;
    public final Resources resources;
    public final String phoneNumber;

    public SendSmsClickListener2(Verification activity, Resources resources, String phoneNumber) {
        this.activity = activity;
        this.resources = resources;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public final void onClick(View it) {
        Verification it1 = (Verification)(this.activity);
        Resources resources = (Resources)(this.resources);
        String phoneNumber = (String)(this.phoneNumber);
        // The tapped view itself goes into the confirm action, so that same view is disabled after
        // a successful send.
        SubWindow.alertBuilderConfirm(it1, resources.getString(R.string.send_sms), new SendSmsConfirmAction(it1, phoneNumber, it, resources));
    }
}
