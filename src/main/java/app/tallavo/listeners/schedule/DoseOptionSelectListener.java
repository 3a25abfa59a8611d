/*
 * When a dose picker selection is confirmed, copies the chosen quantity into the input field
 * without dismissing the picker here.
 */
package app.tallavo.listeners.schedule;

import android.view.View;
import android.widget.EditText;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.velvivio.tallavo.view.schedule.SchedulePillDose;

public class DoseOptionSelectListener implements OnOptionsSelectListener {
    public final SchedulePillDose dose;
    public final EditText input;

    public DoseOptionSelectListener(SchedulePillDose dose, EditText input) {
        this.dose = dose;
        this.input = input;
    }

    @Override
    public void onOptionsSelect(int option1, int option2, int option3, View v) {
        // Only the first column index is read, and it must lie within the dose options list.
        String quantity = dose.doseOptions.get(option1);
        input.setText(quantity);
    }
}
