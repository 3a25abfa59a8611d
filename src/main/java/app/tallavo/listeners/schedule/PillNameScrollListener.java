package app.tallavo.listeners.schedule;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;

import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.schedule.SchedulePillName;

/**
 * Same as the pick listener, but fires while the wheel scrolls and leaves the picker open. The
 * field shows the stored name of the found pill, not the list text.
 */
public class PillNameScrollListener implements OnOptionsSelectChangeListener {
    private final SchedulePillName activity;
    private final AutoCompleteTextView nameView;
    private final StorageInteractor storage;

    public PillNameScrollListener(SchedulePillName activity, AutoCompleteTextView nameView, StorageInteractor storage) {
        this.activity = activity;
        this.nameView = nameView;
        this.storage = storage;
    }

    @Override
    public void onOptionsSelectChanged(int options1, int option2, int options3) {
        activity.pendingPill = SchedulePillName.findPillByName(activity, activity.pillNames.get(options1));
        // Entry 0 means free typing: clear the field and bring up the keyboard if no input is
        // active.
        if(options1 == 0){
            nameView.setText("", true);
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if(!imm.isAcceptingText()) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }else {
            String name = storage.optName(activity.pendingPill);
            nameView.setText(name, false);
        }
    }
}
