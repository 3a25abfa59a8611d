/*
 * Runs a chained refresh on swipe. Device data is sent first, then schedules, pills and eat
 * history. Only after that are the device list and the schedule list fetched in parallel. Each
 * fetch reply calls onLoadStepDone, which counts replies in the layout's R.id.tag and stops the
 * spinner at two. A device list reply replaces the adapter contents, and if the list is empty once
 * both replies are in, the add button is clicked after 500 ms.
 */
package app.family.ui;

import android.os.Handler;
import android.os.Message;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.connect.ConnectEvent;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.fragment.FragmentTallavo;

import org.json.JSONArray;

public class TallavoRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

    public final SwipeRefreshLayout layout;

    public final StorageInteractor interactor;

    public final FragmentTallavo fragment;

    public final FloatingActionButton fab;

    public TallavoRefreshListener(FragmentTallavo fragment, SwipeRefreshLayout layout, StorageInteractor interactor, FloatingActionButton fab) {
        this.fragment = fragment;
        this.layout = layout;
        this.interactor = interactor;
        this.fab = fab;
    }

    @Override
    public void onRefresh() {
        this.layout.setRefreshing(true);
        // The counter is reset before the chain starts, so replies from an earlier refresh are not
        // counted; onLoadStepDone unboxes this tag and needs it to be set.
        this.layout.setTag(R.id.tag, 0);
        ConnectEvent.getInstance().sendDeviceAsync(this.fragment.getActivity(), new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                ConnectEvent.getInstance().sendScheduleAndPillAndEatHistoryAsync(TallavoRefreshListener.this.fragment.getActivity(), new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        String token = TallavoRefreshListener.this.interactor.readLoginToken();
                        ConnectEvent.getInstance().getAllDevices(TallavoRefreshListener.this.fragment.getActivity(), token, true, new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                // Any other reply leaves the list as it is but still counts as a
                                // finished step.
                                if (msg.obj instanceof JSONArray) {
                                    JSONArray array = (JSONArray) msg.obj;
                                    // Clearing the whole range and then inserting at 0 replaces
                                    // the list with the server's array.
                                    TallavoRefreshListener.this.fragment.adapter.removeRangeItemFromJSONArray(0, TallavoRefreshListener.this.fragment.adapter.getItemCount());
                                    TallavoRefreshListener.this.fragment.adapter.addRangeItemInJSONArray(array, 0);
                                    TallavoRefreshListener.this.fragment.refreshDeviceStates();
                                }
                                onLoadStepDone(TallavoRefreshListener.this);
                                return false;
                            }
                        }));
                        // This fetch starts right after getAllDevices without waiting for it, so
                        // the two replies can arrive in either order.
                        ConnectEvent.getInstance().getAllSchedules(TallavoRefreshListener.this.fragment.getActivity(), token, false, new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                onLoadStepDone(TallavoRefreshListener.this);
                                return false;
                            }
                        }));
                        return false;
                    }
                }));
                return false;
            }
        }));
    }

    // counts finished loads in the layout tag; stops refreshing once both are done
    public static void onLoadStepDone(TallavoRefreshListener refresher) {
        refresher.layout.setTag(R.id.tag, ((Integer) refresher.layout.getTag(R.id.tag)) + 1);
        // The tag reads 1 after the first reply and 2 after the second, so only the second reply
        // stops the spinner.
        if (((Integer) refresher.layout.getTag(R.id.tag)) >= 2) {
            refresher.layout.setRefreshing(false);
            if (refresher.fragment.adapter.getItemCount() == 0) refresher.layout.postDelayed(new TallavoFabClickRunnable(refresher), 500);
        }
    }

}
