/*
 * Opens the password reset screen from login, animating the login button and both phone fields
 * into it as shared elements and handing over the typed phone details.
 */
package app.drawer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;

import com.velvivio.tallavo.view.Login;
import com.velvivio.tallavo.view.PasswordForgot;

public class LoginForgotPasswordListener implements View.OnClickListener {

    public final Login activity;
    public final Button button;
    public final EditText[] fields;

    public LoginForgotPasswordListener(Login activity, Button button, EditText[] fields) {
        this.activity = activity;
        this.button = button;
        this.fields = fields;
    }

    @Override
    public void onClick(View v) {
        // These names must match the transition names on the target screen's views, or the
        // shared-element animation has nothing to pair with.
        ViewCompat.setTransitionName(button, "sharedElement");
        ViewCompat.setTransitionName(fields[0], "sharedElement2");
        ViewCompat.setTransitionName(fields[1], "sharedElement3");

        Pair pair = Pair.create(button, "sharedElement");
        Pair pair2 = Pair.create(fields[0], "sharedElement2");
        Pair pair3 = Pair.create(fields[1], "sharedElement3");

        Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, pair, pair2, pair3).toBundle();
        Intent intent = new Intent(activity, PasswordForgot.class);
        // Both texts are passed as typed, with no trimming or digit filtering, unlike the sign-up
        // flow.
        intent.putExtra("countryCallingCode", fields[0].getText().toString());
        intent.putExtra("phoneNumber", fields[1].getText().toString());
        activity.startActivity(intent, options);
    }
}
