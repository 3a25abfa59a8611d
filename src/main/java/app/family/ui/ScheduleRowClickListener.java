/*
 * Routes taps on schedule list rows, chosen by the view name the adapter reports, to one of three
 * screens or to the fragment's device item listener. A header tap on a device row opens
 * TallavoInfoView with that row's device. A header tap on the empty trailing row opens
 * TallavoAddRootView with the device list. An add tap forwards to the matching device row, and any
 * other view opens ScheduleInfo for the tapped schedule. Every launch uses the toolbar as a shared
 * element.
 */
package app.family.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.flyingwing.android.util.Utils;
import com.flyingwing.android.widget.CustomRecyclerAdapter;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.fragment.FragmentSchedule;
import com.velvivio.tallavo.view.pillboxes.TallavoAddRootView;
import com.velvivio.tallavo.view.pillboxes.TallavoInfoView;
import com.velvivio.tallavo.view.schedule.ScheduleInfo;

import org.json.JSONObject;

/**
 * Dispatches schedule list taps by view name. Request codes used: REQUEST_CODE_ADD_DEVICE add
 * tallavo, 12 tallavo info, REQUEST_CODE_EDIT_SCHEDULE schedule info.
 */
public class ScheduleRowClickListener implements CustomRecyclerAdapter.OnItemClickListener {

    public final FragmentSchedule fragment;
    public final Toolbar toolbar;
    public final StorageInteractor storage;
    public final Resources resources;

    public ScheduleRowClickListener(FragmentSchedule fragment, Toolbar toolbar, StorageInteractor storage, Resources resources){
        this.fragment = fragment;
        this.toolbar = toolbar;
        this.storage = storage;
        this.resources = resources;
    }

    @Override
    public void onItemClick(CustomRecyclerAdapter adapter, RecyclerView.ViewHolder holder, String viewName, int position) {
        // Raised on every tap, including textViewAdd, which launches nothing here.
        Global.shouldIgnoreForGoHomePage = true;

        // The tapped row's object; rows are schedules grouped by device, plus a trailing empty
        // object.
        JSONObject device = Utils.getJSONObjectInJA(adapter.getJSONArray(), position);
        if("textViewHeader".equals(viewName)){

            // Zero keys marks the empty object that ScheduleRefresher appends as the last row.
            final boolean isDeviceRow = device.length() > 0;

            if(isDeviceRow){
                Pair pair = Pair.create(toolbar, "toolbar");

                Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation(fragment.getActivity(), pair).toBundle();
                Intent intent = new Intent(fragment.getActivity(), TallavoInfoView.class);
                // Only the device part that optScheduleDevice extracts is passed, as JSON text.
                intent.putExtra("device", storage.optScheduleDevice(device).toString());
                fragment.startActivityForResult(intent, 12, options);

            }else{
                Pair pair = Pair.create(toolbar, "toolbar");

                Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation(fragment.getActivity(), pair).toBundle();
                Intent intent = new Intent(fragment.getActivity(), TallavoAddRootView.class);
                intent.putExtra("pillboxes", fragment.sheetAdapter.getJSONArray().toString());
                fragment.startActivityForResult(intent, FragmentSchedule.REQUEST_CODE_ADD_DEVICE, options);
            }

        }else if("textViewAdd".equals(viewName)){
            String deviceId = storage.optDeviceId(device);
            // The row's device id is looked up in the device list; when it is not found, the
            // result is -1 and the tap does nothing.
            int index = storage.findPositionByUuid(fragment.sheetAdapter.getJSONArray(), deviceId);
            if(index > -1){
                fragment.onItemClickListener.onItemClick(fragment.sheetAdapter, null, "itemView", index);
            }
        }else{
            Pair pair = Pair.create(toolbar, "toolbar");

            Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation(fragment.getActivity(), pair).toBundle();
            Intent intent = new Intent(fragment.getActivity(), ScheduleInfo.class);
            // The sender extra, keyed by a string resource, carries this fragment's class name.
            intent.putExtra(resources.getString(R.string.sender), FragmentSchedule.class.getName());
            intent.putExtra("schedule", device.toString());
            fragment.startActivityForResult(intent, FragmentSchedule.REQUEST_CODE_EDIT_SCHEDULE, options);
        }
    }
}
