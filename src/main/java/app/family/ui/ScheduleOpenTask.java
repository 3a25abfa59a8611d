/*
 * Runs after both refresh loads finish, either directly or after the schedule-edit guide, to open
 * a device row automatically. It checks eat history first, then handles two cases: no real
 * schedule yet with exactly one device, and a device id passed in the addScheduleFromDeviceId
 * extra. Each case shows the drawer layout and posts an ItemClickRunnable on the refresh layout,
 * so the click runs on a later turn of the main thread.
 */
package app.family.ui;

import android.text.TextUtils;
import android.view.View;

import com.flyingwing.android.util.Utils;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.view.fragment.FragmentSchedule;

import org.json.JSONObject;

public class ScheduleOpenTask implements Runnable{

    public final ScheduleRefresher refresher;

    public ScheduleOpenTask(ScheduleRefresher refresher){
        this.refresher = refresher;
    }

    @Override
    public void run() {
        refresher.fragment.checkEatHistory();

        // check if add new schedule
        if(refresher.fragment.scheduleAdapter.getRealItemPosition() < 0 && refresher.fragment.sheetAdapter.getItemCount() == 1) {
            JSONObject device = Utils.getJSONObjectInJA(refresher.fragment.sheetAdapter.getJSONArray(), 0);
            String deviceId = refresher.storage.optUuid(device);
            if (!TextUtils.isEmpty(deviceId)) {
                refresher.fragment.getActivity().findViewById(R.id.drawer_layout).setVisibility(View.VISIBLE);

                final int position = refresher.storage.findPositionByUuid(refresher.fragment.sheetAdapter.getJSONArray(), deviceId);
                if (position > -1) {
                    refresher.refreshLayout.post(new ItemClickRunnable(refresher.fragment, 0));
                }
            }
        }

        String deviceId = refresher.fragment.getActivity().getIntent().getStringExtra("addScheduleFromDeviceId");
        if(!TextUtils.isEmpty(deviceId)){
            refresher.fragment.getActivity().findViewById(R.id.drawer_layout).setVisibility(View.VISIBLE);

            final int position = refresher.storage.findPositionByUuid(refresher.fragment.sheetAdapter.getJSONArray(), deviceId);
            if(position > -1){
                // The extra is blanked before posting, so later refreshes find it empty and do not
                // reopen the same row.
                refresher.fragment.getActivity().getIntent().putExtra("addScheduleFromDeviceId", "");
                refresher.refreshLayout.post(new ItemClickRunnable(refresher.fragment, position));
            }
        }
    }
}
