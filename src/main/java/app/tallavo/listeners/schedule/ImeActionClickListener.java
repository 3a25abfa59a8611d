/*
 * Editor-action listener that treats the keyboard's Done action as a tap on the given button by
 * calling performClick on it.
 */
package app.tallavo.listeners.schedule;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.velvivio.tallavo.view.schedule.SchedulePillName;

public class ImeActionClickListener implements TextView.OnEditorActionListener {
    public final Button button;

    public ImeActionClickListener(SchedulePillName schedulePillName, Button button) {
        this.button = button;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) button.performClick();
        // Returning false leaves the action unconsumed, so the editor's default handling of it
        // still runs.
        return false;
    }
}
