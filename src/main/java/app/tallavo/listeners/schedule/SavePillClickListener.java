/*
 * Saves a pill from SchedulePillBottle into a schedule, with or without a pill count. The pill
 * JSON is filled from the passed name, amount and drug id and the product pill's names, the
 * schedule is held in DataHold, and the pill is then added or edited either in local storage or
 * through ConnectEvent. The supplied handler receives the reply on every path.
 */
package app.tallavo.listeners.schedule;

import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import com.velvivio.tallavo.model.connect.ConnectEvent;
import com.velvivio.tallavo.model.memory.DataHold;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.schedule.SchedulePillBottle;

import org.json.JSONObject;

public class SavePillClickListener implements View.OnClickListener{
    private final SchedulePillBottle activity;
    private final EditText editText;
    private final StorageInteractor storage;
    private final JSONObject pill;
    private final String nameText;
    private final String amountText;
    private final String drugIdText;
    private final JSONObject productPill;
    private final JSONObject schedule;
    private final Handler handler;
    private final String info;
    private final boolean isNew;

    public SavePillClickListener(SchedulePillBottle activity,
                                 EditText editText,
                                 StorageInteractor storage,
                                 JSONObject pill,
                                 String nameText,
                                 String amountText,
                                 String drugIdText,
                                 JSONObject productPill,
                                 JSONObject schedule,
                                 Handler handler,
                                 String info,
                                 boolean isNew) {
        this.activity = activity;
        this.editText = editText;
        this.storage = storage;
        this.pill = pill;
        this.nameText = nameText;
        this.amountText = amountText;
        this.drugIdText = drugIdText;
        this.productPill = productPill;
        this.schedule = schedule;
        this.handler = handler;
        this.info = info;
        this.isNew = isNew;
    }

    @Override
    public void onClick(View v) {
        final String total = editText.getText().toString().trim();
        // The count is skipped when it is blank, exactly "0", or the field is disabled; the pill
        // is then added as a new pill even when isNew is false, and the remote call sends an empty
        // total.
        if(total.length() == 0 || total.equals("0") || !editText.isEnabled()){
            try {
                storage.putName(pill, nameText);
            } catch (Exception ignored) {}
            try {
                storage.putAmount(pill, amountText);
            } catch (Exception ignored) {}
            try {
                storage.putDrugId(pill, drugIdText);
            } catch (Exception ignored) {}
            try {
                // The product name falls back to the product pill's generic name when its product
                // name is empty; any exception is swallowed, leaving the product name unset.
                storage.putProductName(pill, storage.optProductName(productPill).length()>0 ? storage.optProductName(productPill) : storage.optGenericName(productPill));
            } catch (Exception ignored) {}
            DataHold.getInstance().setHoldSchedule(schedule);

            // Whether to add locally is decided by the schedule's uuid here and in the isNew branch
            // below. The edit path checks the pill's uuid instead.
            if(storage.isAppDefineUuid(schedule)){
                storage.addScheduleLocalPillByIdsAsync(storage.optUuid(schedule), pill, handler);
            }else{
                ConnectEvent.getInstance().addSchedulePill(activity,
                        storage.readLoginToken(),
                        nameText,
                        amountText,
                        "",
                        info,
                        storage.optUuid(schedule),
                        drugIdText,
                        handler);
            }
            // Returning here keeps the count path below from also running.
            return;
        }

        // Only a new pill takes its identity fields from the screen; an edited pill keeps the
        // name, amount and drug id it already holds, and only its total changes.
        if(isNew){
            try {
                storage.putName(pill, nameText);
            } catch (Exception ignored) {}
            try {
                storage.putAmount(pill, amountText);
            } catch (Exception ignored) {}
            try {
                storage.putDrugId(pill, drugIdText);
            } catch (Exception ignored) {}
            try {
                storage.putProductName(pill, storage.optProductName(productPill).length()>0 ? storage.optProductName(productPill) : storage.optGenericName(productPill));
            } catch (Exception ignored) {}
        }
        // The total is stored as the trimmed text, e.g. " 30 " becomes "30".
        try {
            storage.putTotal(pill, total);
        } catch (Exception ignored) {}
        DataHold.getInstance().setHoldSchedule(schedule);

        if(isNew){
            if(storage.isAppDefineUuid(schedule)){
                storage.addScheduleLocalPillByIdsAsync(storage.optUuid(schedule), pill, handler);
            }else{
                ConnectEvent.getInstance().addSchedulePill(activity,
                        storage.readLoginToken(),
                        nameText,
                        amountText,
                        total,
                        info,
                        storage.optUuid(schedule),
                        drugIdText,
                        handler);
            }
        }else{
            // An edit sends the pill's own stored name, amount and information with the new total,
            // so the remote values match what the pill object already holds.
            if(storage.isAppDefineUuid(pill)){
                storage.editSchedulePillMarkByIdsAsync(storage.optUuid(schedule), pill, handler);
            }else{
                ConnectEvent.getInstance().updateSchedulePill(activity,
                        storage.readLoginToken(),
                        storage.optUuid(pill),
                        storage.optName(pill),
                        storage.optAmount(pill),
                        total,
                        storage.optInformation(pill),
                        storage.optUuid(schedule),
                        handler);
            }
        }
    }
}
