/*
 * Validates the typed dose, then either passes it on to the bottle screen or saves it. When
 * saving, the amount is written into the dose record and the schedule is parked in the shared data
 * holder. A completion handler then returns the schedule to the caller and finishes the activity
 * once the local or server update reports back.
 */
package app.tallavo.listeners.schedule;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;

import com.flyingwing.android.widget.SubWindow;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.connect.ConnectEvent;
import com.velvivio.tallavo.model.memory.DataHold;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.schedule.SchedulePillBottle;
import com.velvivio.tallavo.view.schedule.SchedulePillDose;

import org.json.JSONObject;

public class SaveDoseClickListener implements View.OnClickListener {
    public final Resources resources;
    public final SchedulePillDose dose;
    public final EditText amountInput;
    /**
     * When true, a click moves on to the bottle screen instead of saving.
     */
    public final boolean launchBottle;
    public final Toolbar toolbar;
    public final StorageInteractor storage;
    public final JSONObject doseData;
    public final JSONObject scheduleData;

    public SaveDoseClickListener(SchedulePillDose dose, EditText amountInput, Resources resources, boolean launchBottle, Toolbar toolbar, StorageInteractor storage, JSONObject doseData, JSONObject scheduleData) {
        this.dose = dose;
        this.amountInput = amountInput;
        this.resources = resources;
        this.launchBottle = launchBottle;
        this.toolbar = toolbar;
        this.storage = storage;
        this.doseData = doseData;
        this.scheduleData = scheduleData;
    }

    @Override
    public void onClick(View v) {
        String dose_quantity = this.amountInput.getText().toString().trim();

        // Empty input, or a value equal to zero such as "0" or "0.00", shows the dose hint in an
        // alert and aborts.
        if (dose_quantity.length() == 0 || Double.parseDouble(dose_quantity) == 0) {
            SubWindow.alertBuilderMessage(this.dose, this.resources.getString(R.string.schedule_pill_dose_hint));
            return;
        }

        if (this.launchBottle) {
            // The toolbar and the clicked view become shared elements named toolbar and
            // sharedElement, which the bottle screen must match for the transition to animate.
            Pair<View, String> p1 = Pair.create((View) this.toolbar, "toolbar");
            Pair<View, String> p2 = Pair.create(v, "sharedElement");

            Bundle transitionOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(this.dose, p1, p2).toBundle();

            Intent bottleIntent = new Intent(this.dose, SchedulePillBottle.class);
            // All extras from the incoming intent are copied and the typed quantity is added as
            // pillDose. The request code is 0, and nothing is saved on this path.
            bottleIntent.putExtras(this.dose.getIntent().getExtras());
            bottleIntent.putExtra("pillDose", dose_quantity);
            ActivityCompat.startActivityForResult(this.dose, bottleIntent, 0, transitionOptions);
            return;
        }

        try {
            this.storage.putAmount(doseData, dose_quantity);
        } catch (Exception ignored) {}

        DataHold.getInstance().setHoldSchedule(scheduleData);
        // The handler is built on the clicking thread's looper, so its callback runs there. It
        // returns RESULT_OK with the original extras plus the serialized schedule, then closes the
        // activity.
        Handler scheduleUpdatedCallback = (new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                dose.setResult(Activity.RESULT_OK, (new Intent()).putExtras(dose.getIntent().getExtras()).putExtra("schedule", scheduleData.toString()));
                ActivityCompat.finishAfterTransition(dose);
                return false;
            }
        }));

        // Locally defined pills are saved in storage, others are updated on the server
        if(this.storage.isAppDefineUuid(doseData)) {
            this.storage.editSchedulePillMarkByIdsAsync(this.storage.optUuid(scheduleData), doseData, scheduleUpdatedCallback);
        } else {
            // The server call gets the typed quantity directly, whereas the local path relies on
            // putAmount having stored it in the dose record.
            ConnectEvent.getInstance().updateSchedulePill(this.dose, this.storage.readLoginToken(), this.storage.optUuid(doseData), this.storage.optName(doseData), dose_quantity, this.storage.optTotal(doseData), this.storage.optInformation(doseData), this.storage.optUuid(scheduleData), scheduleUpdatedCallback);
        }
    }
}
