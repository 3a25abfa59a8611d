/*
 * Turns the keyboard's Done action into a click on the given button, so submitting from the field
 * runs the button's own handler.
 */
package app.tallavo.listeners.schedule;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.velvivio.tallavo.view.schedule.SchedulePillBottle;

public class EditorDoneListener implements TextView.OnEditorActionListener {
    private final Button button;

    public EditorDoneListener(SchedulePillBottle bottle, Button button) {
        this.button = button;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if(actionId == EditorInfo.IME_ACTION_DONE){
            button.performClick();
        }
        // Returning false leaves the editor event unconsumed, so default IME handling still
        // follows the click.
        return false;
    }
}
