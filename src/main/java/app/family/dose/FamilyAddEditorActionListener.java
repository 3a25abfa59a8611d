/*
 * Presses the confirm button when the keyboard's Done action fires, but only if the button is
 * enabled, so Done cannot bypass the field checks.
 */
package app.family.dose;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.velvivio.tallavo.view.family.FamilyAdd;

public class FamilyAddEditorActionListener implements TextView.OnEditorActionListener {
    public final Button    button;

    public FamilyAddEditorActionListener(FamilyAdd add, Button button) {
        this.button = button;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE && this.button.isEnabled()) {
            this.button.performClick();
        }
        // Returning false leaves the action unconsumed, so the editor's default handling for Done
        // still runs after the click.
        return false;
    }
}
