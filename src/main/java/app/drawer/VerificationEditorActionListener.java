/*
 * Makes the keyboard's Done action on the code field press the verify button.
 */
package app.drawer;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.velvivio.tallavo.view.Verification;

public class VerificationEditorActionListener implements TextView.OnEditorActionListener {
    public final Verification activity;

    public VerificationEditorActionListener(Verification activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // Both paths return false, so the TextView's own default handling of Done still runs.
            activity.verifyButton.performClick();
            return false;
        }
        return false;
    }
}
