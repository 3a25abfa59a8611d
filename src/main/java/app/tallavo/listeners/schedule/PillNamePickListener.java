/*
 * Applies a choice from the pill-name picker to the name field and then closes the picker.
 */
package app.tallavo.listeners.schedule;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.velvivio.tallavo.view.schedule.SchedulePillName;

public class PillNamePickListener implements OnOptionsSelectListener {
    private final SchedulePillName activity;
    private final AutoCompleteTextView nameView;

    public PillNamePickListener(SchedulePillName activity, AutoCompleteTextView nameView) {
        this.activity = activity;
        this.nameView = nameView;
    }

    @Override
    public void onOptionsSelect(int options1, int option2, int options3, View v) {
        // pendingPill is looked up for every index, including 0, so PillNameClickListener later
        // sees whatever findPillByName returns here.
        activity.pendingPill = SchedulePillName.findPillByName(activity, activity.pillNames.get(options1));
        // Index 0 clears the field and raises the keyboard for free typing; any other row puts the
        // listed name in with filtering off, so no autocomplete dropdown appears.
        if(options1 == 0){
            nameView.setText("", true);
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if(!imm.isAcceptingText()) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }else {
            String name = activity.pillNames.get(options1);
            nameView.setText(name, false);
        }
        activity.pickerView.dismiss();
    }
}
