/*
 * Handles the reply to an SMS send request by disabling the resend view for one minute and showing
 * a long toast; the message content is not read.
 */
package app.drawer;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.velvivio.tallavo.R;
import com.velvivio.tallavo.view.Verification;

public final class SendSmsResultHandler implements Handler.Callback {

    public final Verification activity;
    public final View view;
    public final Resources resources;

    public SendSmsResultHandler(Verification activity, View view, Resources resources) {
        this.activity = activity;
        this.view = view;
        this.resources = resources;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        // Disabled now and re-enabled by EnableViewRunnable 60000 ms, one minute, later on the
        // looper of the thread handling this message.
        view.setEnabled(false);
        (new Handler()).postDelayed(new EnableViewRunnable(view), 60000L);
        Toast.makeText(activity.getApplicationContext(), resources.getString(R.string.send_sms), Toast.LENGTH_LONG).show();
        return false;
    }
}
