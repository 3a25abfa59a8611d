/*
 * Confirms the pill name typed in SchedulePillName. An empty trimmed name shows the name hint
 * instead. In dose mode it opens SchedulePillDose with a shared-element transition, passing either
 * the typed name or details of the pill picked earlier (pendingPill). In edit mode it renames the
 * existing pill, saves it locally or through ConnectEvent, and finishes with the updated schedule
 * once the handler gets the reply.
 */
package app.tallavo.listeners.schedule;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;

import com.flyingwing.android.widget.SubWindow;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.connect.ConnectEvent;
import com.velvivio.tallavo.model.memory.DataHold;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.schedule.SchedulePillDose;
import com.velvivio.tallavo.view.schedule.SchedulePillName;

import org.json.JSONObject;

public class PillNameClickListener implements View.OnClickListener{
    private final SchedulePillName activity;
    private final AutoCompleteTextView nameView;
    private final Resources resources;
    private final boolean startDose;
    private final Toolbar toolbar;
    private final StorageInteractor storage;
    private final JSONObject pill;
    private final JSONObject schedule;

    public PillNameClickListener(SchedulePillName activity, AutoCompleteTextView nameView, Resources resources, boolean startDose, Toolbar toolbar, StorageInteractor storage, JSONObject pill, JSONObject schedule) {
        this.activity = activity;
        this.nameView = nameView;
        this.resources = resources;
        this.startDose = startDose;
        this.toolbar = toolbar;
        this.storage = storage;
        this.pill = pill;
        this.schedule = schedule;
    }

    @Override
    public void onClick(final View v) {
        // Trimming means a name of only spaces counts as empty below.
        final String newName = nameView.getText().toString().trim();

        if(newName.length() == 0){
            SubWindow.alertBuilderMessage(activity, resources.getString( R.string.schedule_pill_name_hint ));
            return;
        }

        // The toolbar and the clicked view are paired with the transition names "toolbar" and
        // "sharedElement"; the started activity needs views with the same names for the
        // shared-element animation.
        if(startDose){
            Pair<View, String> pair1 = Pair.create((View) toolbar, "toolbar");
            Pair<View, String> pair2 = Pair.create(v, "sharedElement");
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    activity, pair1, pair2
            );
            Bundle transitionBundle = options.toBundle();
            Intent intent = new Intent(activity, SchedulePillDose.class);
            // The caller's extras are carried forward so SchedulePillDose receives the same
            // context this screen was opened with.
            intent.putExtras(activity.getIntent().getExtras());
            // A picked pill with brand_name sends its brand name and drug id; one with only
            // product_name sends its stored name and drug id and is flagged isStockPill; with
            // nothing picked, or neither field set, only the typed text is sent.
            if(null == activity.pendingPill || activity.pendingPill.isNull("brand_name")){
                if(null == activity.pendingPill || activity.pendingPill.isNull("product_name")){
                    intent.putExtra("pillName", newName);
                }else{
                    intent.putExtra("pillName", storage.optName(activity.pendingPill));
                    intent.putExtra("drugId", storage.optDrugId(activity.pendingPill));
                    intent.putExtra("isStockPill", true);
                    intent.putExtra("drugObjForSelection", activity.pendingPill.toString());
                }
            }else{
                intent.putExtra("pillName", storage.optBrandName(activity.pendingPill));
                intent.putExtra("drugId", storage.optDrugId(activity.pendingPill));
                intent.putExtra("drugObjForSelection", activity.pendingPill.toString());
            }
            // Request code 0 identifies the dose screen's result when it comes back to this
            // activity.
            ActivityCompat.startActivityForResult(activity, intent, 0, transitionBundle);
        }else{
            // An unchanged name is refused with a notice rather than a save round trip.
            if(newName.equals(storage.optName(pill))){
                SubWindow.alertBuilderMessage(activity, resources.getString(R.string.common_unmodified));
                return;
            }
            try {
                storage.putName(pill, newName);
            } catch (Exception ignored) {}
            // The schedule is placed in DataHold after the pill is renamed and before the async
            // save starts.
            DataHold.getInstance().setHoldSchedule(schedule);
            // This handler runs when either save path replies and returns the schedule, whose pill
            // now carries the new name, to the caller.
            Handler handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    activity.setResult(Activity.RESULT_OK, new Intent()
                            .putExtras(activity.getIntent().getExtras())
                            .putExtra("schedule", schedule.toString())
                    );
                    ActivityCompat.finishAfterTransition(activity);
                    return false;
                }
            });

            // A pill whose uuid isAppDefineUuid accepts is edited in local storage; any other pill
            // is updated through ConnectEvent with the new name and its stored amount, total and
            // information.
            if(storage.isAppDefineUuid(pill)){
                storage.editSchedulePillMarkByIdsAsync(storage.optUuid(schedule), pill, handler);
            }else{
                ConnectEvent.getInstance().updateSchedulePill(activity,
                        storage.readLoginToken(),
                        storage.optUuid(pill),
                        newName,
                        storage.optAmount(pill),
                        storage.optTotal(pill),
                        storage.optInformation(pill),
                        storage.optUuid(schedule),
                        handler
                );
            }
        }
    }
}
