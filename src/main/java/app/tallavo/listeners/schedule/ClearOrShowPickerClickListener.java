/*
 * Click handler that empties the pill-name field, then either opens the activity's option picker
 * or brings up the soft keyboard. The choice depends on the size of the activity's pillNames list.
 * With more than one entry there are pill names to choose from, so the keyboard is hidden and the
 * picker shown. Otherwise the user is left to type.
 */
package app.tallavo.listeners.schedule;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;

import com.bigkoo.pickerview.view.BasePickerView;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.view.schedule.SchedulePillName;

public class ClearOrShowPickerClickListener implements View.OnClickListener {
    public final SchedulePillName activity;
    public final AutoCompleteTextView textView;

    public ClearOrShowPickerClickListener(SchedulePillName activity, AutoCompleteTextView textView) {
        this.activity = activity;
        this.textView = textView;
    }

    @Override
    public void onClick(View v) {
        // Passing true lets the field's filter run on the now-empty text.
        textView.setText("", true);
        // PillNameListHandler always puts its add-new label first in pillNames, so a size above
        // one means at least one pill name is available.
        if (activity.pillNames.size() > 1) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(((AutoCompleteTextView) activity.findViewById(R.id.anchorView)).getWindowToken(), 0);
            if (!activity.pickerView.isShowing()) {
                // Resetting the selection to index 0 each time the picker opens starts it on the
                // first entry.
                activity.pickerView.setSelectOptions(0);
                activity.pickerView.show();
                BasePickerView pickerView = activity.pickerView;
                if (pickerView != null) {
                    // The picker's container is lifted by the navigation bar height through its
                    // bottom margin.
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) pickerView.getDialogContainerLayout().getLayoutParams();
                    layoutParams.bottomMargin = Global.getNavigationBarHeight(activity.getBaseContext());
                }
            }
        } else {
            final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is forced open only when no editor is accepting text, because
            // toggleSoftInput would otherwise close a keyboard that is already showing.
            if (!imm.isAcceptingText()) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }
    }
}
