/*
 * Runs when a swiped pill's deletion reports back, on the thread that built its Handler in
 * SwipeDeleteConfirm. It drops the pill from the adapter and refreshes the rows next to it. It
 * then writes the adapter's list back into the schedule JSON, this activity's "schedule" extra and
 * its result, so the caller and later child screens see the change.
 */
package com.velvivio.tallavo.view.schedule;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.flyingwing.android.util.Utils;
import com.velvivio.tallavo.model.memory.DataHold;

import org.json.JSONObject;

public class DeleteResultHandler implements Handler.Callback {
    public final SwipeDeleteConfirm confirm;

    public DeleteResultHandler(SwipeDeleteConfirm confirm) {
        this.confirm = confirm;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Prefers the schedule held in DataHold and falls back to parsing the activity's
        // "schedule" extra.
        JSONObject schedule = DataHold.getInstance().getHoldSchedule();
        if (schedule == null) {
            schedule = Utils.newJSONObject(confirm.callback.scheduleInfo.getIntent().getStringExtra("schedule"));
        }
        int position = confirm.holder.getAdapterPosition();
        confirm.callback.scheduleInfo.pillAdapter.removeItemFromJSONArray(position);
        // Rows around the removed one are rebound. Removing position 3 refreshes row 2, then row 4
        // if 4 is below getItemCount() - 1.
        if (--position >= 0) {
            confirm.callback.scheduleInfo.pillAdapter.notifyItemChanged(position);
        }
        position += 2;
        if (position < (confirm.callback.scheduleInfo.pillAdapter.getItemCount() - 1)) {
            confirm.callback.scheduleInfo.pillAdapter.notifyItemChanged(position);
        }

        // A failure while writing back is swallowed, which leaves the list changed but the extra
        // and result unchanged.
        try {
            schedule.put("schedule_pill", confirm.callback.scheduleInfo.pillAdapter.getJSONArray());
            confirm.callback.scheduleInfo.getIntent().putExtra("schedule", schedule.toString());
            confirm.callback.scheduleInfo.setResult(Activity.RESULT_OK, new Intent()
                    .putExtras(confirm.callback.scheduleInfo.getIntent().getExtras())
                    .putExtra("schedule", schedule.toString()));
        } catch (Exception e) {
            // do nothing.
        }
        return false;
    }
}
