/*
 * Whenever the dose picker's selection changes, writes the chosen quantity into the input and
 * closes the picker.
 */
package app.tallavo.listeners.schedule;

import android.widget.EditText;

import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener;
import com.velvivio.tallavo.view.schedule.SchedulePillDose;

public class DoseOptionChangeListener implements OnOptionsSelectChangeListener {
    public final SchedulePillDose dose;
    public final EditText input;

    public DoseOptionChangeListener(SchedulePillDose dose, EditText input) {
        this.dose = dose;
        this.input = input;
    }

    @Override
    public void onOptionsSelectChanged(int option1, int option2, int option3) {
        // Only the first column's index matters, and it picks the quantity from the dose options
        // list.
        String quantity = dose.doseOptions.get(option1);
        input.setText(quantity);
        dose.picker.dismiss();
    }
}
