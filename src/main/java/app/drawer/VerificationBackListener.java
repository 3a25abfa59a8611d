/*
 * Back button handler for verification that sets the verify button's label from the sender
 * recorded in the launching intent, then closes the screen with finishAfterTransition.
 */
package app.drawer;

import android.content.Intent;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.velvivio.tallavo.R;
import com.velvivio.tallavo.view.Login;
import com.velvivio.tallavo.view.PasswordForgot;
import com.velvivio.tallavo.view.SignUp;
import com.velvivio.tallavo.view.Verification;

public class VerificationBackListener implements View.OnClickListener {

    public final Verification activity;
    public final Intent intent;

    public VerificationBackListener(Verification activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void onClick(View v) {
        // The sender extra holds a class name such as SignUp's; a missing extra or an unknown name
        // matches no branch and leaves the label unchanged.
        if (SignUp.class.getName().equals(this.intent.getStringExtra(activity.getString(R.string.sender)))) {
            activity.verifyButton.setText(activity.getString(R.string.sign_up));
        } else if (Login.class.getName().equals(this.intent.getStringExtra(activity.getString(R.string.sender)))) {
            activity.verifyButton.setText(activity.getString(R.string.login));
        } else if (PasswordForgot.class.getName().equals(this.intent.getStringExtra(activity.getString(R.string.sender)))) {
            activity.verifyButton.setText(activity.getString(R.string.password_reset));
        }
        // Runs after the label change, so the new text is in place before any exit transition
        // starts.
        ActivityCompat.finishAfterTransition(activity);
    }
}
