/*
 * Handles a tap on a schedule row by opening the add-schedule screen for that row's device, unless
 * all of its weekdays are taken. The row is read by its raw position. Its device and device id are
 * copied into a new JSON object for the "schedule" extra. The device's weekday union string is
 * passed along with an add flag.
 */
package app.family.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.flyingwing.android.util.Utils;
import com.flyingwing.android.widget.CustomRecyclerAdapter;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.fragment.FragmentSchedule;
import com.velvivio.tallavo.view.schedule.SchedulePeriod;

import org.json.JSONObject;

/**
 * Opens SchedulePeriod to add a schedule for the tapped item's device, with request code
 * REQUEST_CODE_ADD_SCHEDULE.
 */
public class ScheduleItemClickListener implements CustomRecyclerAdapter.OnItemClickListener {

    public final FragmentSchedule fragment;

    public final StorageInteractor interactor;

    public final Toolbar toolbar;

    public ScheduleItemClickListener(FragmentSchedule fragment, StorageInteractor interactor, Toolbar toolbar) {
        this.fragment = fragment;
        this.interactor = interactor;
        this.toolbar = toolbar;
    }

    @Override
    public void onItemClick(final CustomRecyclerAdapter adapter, RecyclerView.ViewHolder holder, String key, int position) {
        Global.shouldIgnoreForGoHomePage = true;
        // The position indexes the adapter's array directly, with no header offset.
        final JSONObject scheduleJsonObject = Utils.getJSONObjectInJA(adapter.getJSONArray(), position);
        String weekdayUnionFormDeviceId = this.fragment.scheduleAdapter.getWeekdayUnionFormDeviceId(this.interactor.optUuid(scheduleJsonObject));
        // For "1,2,3,4,5,6,7" the commas drop out to leave seven characters, so the tap is
        // ignored; a null union lets the screen open.
        if (weekdayUnionFormDeviceId != null && weekdayUnionFormDeviceId.replace(",", "").length() == 7) return; // all seven weekdays are already used
        Pair<View, String> pair = Pair.create((View) this.toolbar, "toolbar");
        Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation(this.fragment.getActivity(), pair).toBundle();
        Intent periodIntent = new Intent(this.fragment.getActivity(), SchedulePeriod.class);
        try {
            // If building this object throws, the schedule extra is left out and the screen still
            // opens.
            periodIntent.putExtra("schedule", interactor.putScheduleDeviceAndDeviceId(new JSONObject(), scheduleJsonObject).toString());
        } catch (Exception ignored) {}
        // The union is looked up again here and can be null.
        periodIntent.putExtra("weekdayUnionFormDeviceId", this.fragment.scheduleAdapter.getWeekdayUnionFormDeviceId(this.interactor.optUuid(scheduleJsonObject)));
        periodIntent.putExtra("isAddSchedule", true);
        fragment.startActivityForResult(periodIntent, FragmentSchedule.REQUEST_CODE_ADD_SCHEDULE, options);
    }

}
