/*
 * Lets the keyboard's Done action on a login field press the given button, as if the user had
 * tapped it.
 */
package app.drawer;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.velvivio.tallavo.view.Login;

public class LoginEditorActionListener implements TextView.OnEditorActionListener {

    public final Button button;

    public LoginEditorActionListener(Login activity, Button button) {
        this.button = button;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // Both paths return false, so the TextView still performs its own default handling of
            // the action.
            button.performClick();
            return false;
        }
        return false;
    }
}
