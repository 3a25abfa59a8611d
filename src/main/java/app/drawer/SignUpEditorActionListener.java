/*
 * Makes the keyboard's Done action on a sign-up field press the sign-up button.
 */
package app.drawer;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.velvivio.tallavo.view.SignUp;

public class SignUpEditorActionListener implements TextView.OnEditorActionListener {

    public final SignUp activity;

    public SignUpEditorActionListener(SignUp activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // Returning false on both paths leaves the TextView's default handling of the action
            // in place.
            activity.signUpButton.performClick();
            return false;
        }
        return false;
    }
}
