/*
 * Handles the reply message after a pill is saved from SchedulePillBottle and ends that activity
 * with the schedule JSON as its result. Without addAnother it finishes at once with the caller's
 * extras plus the schedule. With addAnother it first copies the uuid from the reply object into
 * newPill, then asks whether to add another pill and reports the answer as isAddAnotherPill.
 */
package app.tallavo.listeners.schedule;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.flyingwing.android.widget.SubWindow;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.schedule.SchedulePillBottle;

import org.json.JSONObject;

public class PillBottleResultHandler implements Handler.Callback{
    private final SchedulePillBottle bottle;
    private final boolean addAnother;
    private final JSONObject schedule;
    private final StorageInteractor storage;
    private final JSONObject newPill;
    private final Resources resources;

    public PillBottleResultHandler(SchedulePillBottle bottle, boolean addAnother, JSONObject schedule, StorageInteractor storage, JSONObject newPill, Resources resources) {
        this.bottle = bottle;
        this.addAnother = addAnother;
        this.schedule = schedule;
        this.storage = storage;
        this.newPill = newPill;
        this.resources = resources;
    }

    @Override
    public boolean handleMessage(final Message msg) {
        if(!addAnother){
            bottle.setResult(Activity.RESULT_OK, new Intent()
                    .putExtras(bottle.getIntent().getExtras())
                    .putExtra("schedule", schedule.toString())
            );
            ActivityCompat.finishAfterTransition(bottle);
        }else{
            try {
                // A reply whose obj is not a JSONObject throws ClassCastException here; it is
                // swallowed, so newPill just gets no uuid and the dialog still opens.
                JSONObject result = (JSONObject) msg.obj;
                storage.putUuid(newPill, storage.optUuid(result));
            } catch (Exception ignored) {}

            SubWindow.alertBuilderConfirm(bottle, null,
                    resources.getString(R.string.schedule_pill_add_another),
                    resources.getString(R.string.yes),
                    resources.getString(R.string.no),
                    new SubWindow.ClickAction(){
                @Override
                public void action(View view, int buttonId, Bundle extra) {
                    // Both dialog buttons reach this action; only the positive button sets
                    // isAddAnotherPill to true, and finish() skips the exit transition used in the
                    // other branch.
                    bottle.setResult(Activity.RESULT_OK, new Intent()
                            .putExtras(bottle.getIntent().getExtras())
                            .putExtra("schedule", schedule.toString())
                            .putExtra("isAddAnotherPill", buttonId == DialogInterface.BUTTON_POSITIVE)
                    );
                    bottle.finish();
                }
            });
        }
        // Returning false means this callback does not mark the message as consumed.
        return false;
    }
}
