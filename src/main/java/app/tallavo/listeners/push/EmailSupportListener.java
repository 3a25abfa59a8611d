/*
 * Builds a prefilled email to the support address from the no-power screen and hands it to
 * Utils.callMatchApp to open a matching app. The subject and body are assembled from string
 * resources, the app version and device details at the moment of the click.
 */
package app.tallavo.listeners.push;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;

import com.flyingwing.android.util.Utils;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.view.pillboxes.TallavoNoPower;

/**
 * Email support click listener
 */
public class EmailSupportListener implements View.OnClickListener {

    public final TallavoNoPower power;
    public final Resources resources;

    public EmailSupportListener(TallavoNoPower power, Resources resources) {
        this.power = power;
        this.resources = resources;
    }

    @Override
    public void onClick(View v) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the matching apps toward ones that handle email.
        intent.setType("message/rfc822");
        // email address
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{resources.getString(R.string.common_service_email)});
        // The subject is the app name, a space, then the version name read through the application
        // context.
        intent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.common_app_name) + " " + Utils.getVersionName(power.getApplicationContext()));
        // The body lists device info and the API level, then ends with a greeting line to the
        // company name followed by a newline for the user's text.
        intent.putExtra(Intent.EXTRA_TEXT, "Device Info:" + Global.getDeviceInfo()
                + "\nAPI Level:" + Build.VERSION.SDK_INT
                + "\n\n" + "To " + resources.getString(R.string.common_company_name) + "："
                + "\n");
        Utils.callMatchApp(power, intent, resources.getString(R.string.no_app_item));
    }
}
