/*
 * Drives pull-to-refresh on the schedule screen. onRefresh resets a completion counter kept in the
 * refresh layout's R.id.tag and chains two sync requests. When both answer, it fetches devices and
 * schedules in parallel. deviceCallback and scheduleCallback each replace their adapter's rows and
 * call onLoadFinished, which counts arrivals. At two it stops the spinner and, if the fragment is
 * resumed, runs ScheduleOpenTask, possibly behind the schedule-edit guide.
 */
package app.family.ui;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.connect.ConnectEvent;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.fragment.FragmentSchedule;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleRefresher implements SwipeRefreshLayout.OnRefreshListener{
    public final FragmentSchedule fragment;
    public final SwipeRefreshLayout refreshLayout;

    public final StorageInteractor storage;
    public final TextView emptyView;
    public final Button addButton;
    public final RecyclerView recyclerView;

    public final Handler.Callback deviceCallback;
    public Handler.Callback scheduleCallback;
    /**
     * Set in scheduleCallback and read by onLoadFinished; onRefresh clears it so a stale value
     * cannot show the guide.
     */
    public boolean guideScheduleEdit;

    public ScheduleRefresher(FragmentSchedule fragmentSchedule, SwipeRefreshLayout refreshLayout, StorageInteractor storage,
                              TextView emptyView, Button addButton, RecyclerView recyclerView){
        this.fragment = fragmentSchedule;
        this.refreshLayout = refreshLayout;
        this.storage = storage;
        this.emptyView = emptyView;
        this.addButton = addButton;
        this.recyclerView = recyclerView;

        this.deviceCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Object obj = msg.obj;
                if(obj instanceof JSONArray){
                    JSONArray jDevices = (JSONArray)obj;
                    int size = fragment.sheetAdapter.getItemCount();
                    // All device rows are removed and the new array inserted from index 0, so the
                    // list mirrors the response; an empty array leaves it empty.
                    fragment.sheetAdapter.removeRangeItemFromJSONArray(0, size);
                    fragment.sheetAdapter.addRangeItemInJSONArray(jDevices, 0);

                    emptyView.setVisibility(View.GONE);
                    addButton.setVisibility(View.GONE);
                    try{
                        // With addDeviceFromHome present, the list stays hidden and the add button
                        // is clicked programmatically, which runs its click listener.
                        if(fragment.getActivity().getIntent().hasExtra("addDeviceFromHome")){
                            recyclerView.setVisibility(View.GONE);
                            addButton.performClick();
                        }else{
                            recyclerView.setVisibility(View.VISIBLE);
                        }
                    }catch (Exception e){ }
                }
                // Reached for any message, even one whose obj is not a JSONArray. A failed device
                // load still counts toward the two arrivals, and the spinner still stops.
                onLoadFinished(ScheduleRefresher.this);
                return false;
            }
        };
        this.scheduleCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Object obj = msg.obj;
                if(obj instanceof JSONArray){
                    JSONArray schedules = (JSONArray)obj;
                    // The guide needs three things: storage asks for it, no real schedule row
                    // exists, and at least one schedule arrived. An empty response leaves it
                    // false.
                    guideScheduleEdit = storage.isGuideScheduleEdit() && fragment.scheduleAdapter.getRealItemPosition() < 0 && schedules.length() > 0;
                    int size = fragment.scheduleAdapter.getItemCount();
                    fragment.scheduleAdapter.removeRangeItemFromJSONArray(0, size);

                    // Grouping uses the device rows currently in sheetAdapter, which are still the
                    // previous refresh's rows if this callback runs first.
                    schedules = storage.assortScheduleByDeviceId(fragment.sheetAdapter.getJSONArray(), schedules);
                    // An empty object is appended as the last row. A header click on an empty item
                    // opens the add-tallavo screen instead of device info.
                    schedules.put(new JSONObject());
                    fragment.scheduleAdapter.addRangeItemInJSONArray(schedules, 0);

                    fragment.scheduleAdapter.refreshWeekdayUnionFormDeviceId();
                }
                onLoadFinished(ScheduleRefresher.this);
                return false;
            }
        };
    }

    // Called once per finished request; the refresh ends after both devices and schedules arrived
    public static void onLoadFinished(ScheduleRefresher refresher){
        // The tag must already hold an Integer, set to 0 by onRefresh, or the unboxing fails.
        // Devices then schedules give 1 then 2, and only the second call passes the check.
        refresher.refreshLayout.setTag(R.id.tag, (Integer)refresher.refreshLayout.getTag(R.id.tag) + 1);
        if(((Integer)refresher.refreshLayout.getTag(R.id.tag)) >= 2){
            refresher.refreshLayout.setRefreshing(false);

            // When the fragment is not resumed the spinner still stops, but no row is opened
            // automatically.
            if(refresher.fragment.isResumed()){
                ScheduleOpenTask scheduleOpenTask = new ScheduleOpenTask(refresher);

                if(refresher.guideScheduleEdit){
                    refresher.fragment.showScheduleEditGuide(refresher.fragment.getActivity().findViewById(R.id.recycler_view_vertical_scrollbar),
                            refresher.fragment.getActivity().findViewById(R.id.coordinator_layout),
                            refresher.fragment.scheduleAdapter.getRealItemPosition(), scheduleOpenTask);
                }else{
                    scheduleOpenTask.run();
                }
            }

        }
    }

    @Override
    public void onRefresh() {
        refreshLayout.setTag(R.id.tag, 0);
        this.guideScheduleEdit = false;

        // Each step starts from the previous reply: device sync, then schedule, pill and
        // eat-history sync, then the two fetches, which may answer in either order.
        ConnectEvent.getInstance().sendDeviceAsync(fragment.getActivity(), new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                ConnectEvent.getInstance().sendScheduleAndPillAndEatHistoryAsync(fragment.getActivity(),
                        new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                String loginToken = storage.readLoginToken();
                                ConnectEvent.getInstance().getAllDevices(fragment.getActivity(), loginToken, false, new Handler(deviceCallback));
                                ConnectEvent.getInstance().getAllSchedules(fragment.getActivity(), loginToken, true, new Handler(scheduleCallback));
                                return false;
                            }
                        }));
                return false;
            }
        }));
    }

}
