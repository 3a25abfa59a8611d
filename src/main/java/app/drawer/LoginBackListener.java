/*
 * Back button handler for the login screen that closes it with finishAfterTransition, which plays
 * the reverse activity transition before finishing where the platform supports it.
 */
package app.drawer;

import android.view.View;

import androidx.core.app.ActivityCompat;

import com.velvivio.tallavo.view.Login;

public class LoginBackListener implements View.OnClickListener {

    public final Login activity;

    public LoginBackListener(Login activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ActivityCompat.finishAfterTransition(activity);
    }
}
