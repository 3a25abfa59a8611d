/*
 * Launches TallavoAddRootView for a result from the schedule fragment, with the toolbar as a
 * shared element and the current device list as JSON text. If the host intent still has
 * addDeviceFromHome, that extra is consumed and the list shown first.
 */
package app.family.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.view.fragment.FragmentSchedule;
import com.velvivio.tallavo.view.pillboxes.TallavoAddRootView;

/**
 * Opens the add-tallavo screen with request code REQUEST_CODE_ADD_DEVICE, passing the current
 * device list as a JSON string.
 */
public class AddTallavoClickListener implements View.OnClickListener{

    public final FragmentSchedule fragment;
    public final RecyclerView recyclerView;
    public final Toolbar toolbar;

    public AddTallavoClickListener(FragmentSchedule fragment, RecyclerView recyclerView, Toolbar toolbar){
        this.fragment = fragment;
        this.recyclerView = recyclerView;
        this.toolbar = toolbar;
    }

    @Override
    public void onClick(View v) {
        Global.shouldIgnoreForGoHomePage = true;

        // Removing the extra stops the next device load in ScheduleRefresher from hiding the list
        // and clicking the add button again.
        if(fragment.getActivity().getIntent().hasExtra("addDeviceFromHome")){
            fragment.getActivity().getIntent().removeExtra("addDeviceFromHome");
            recyclerView.setVisibility(View.VISIBLE);
        }

        Pair pair = Pair.create(toolbar, "toolbar");

        // The name "toolbar" must match the transition name of a view in the launched screen for
        // the animation to pair them.
        Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation(fragment.getActivity(), pair).toBundle();
        Intent intent = new Intent(fragment.getActivity(), TallavoAddRootView.class);
        intent.putExtra("pillboxes", fragment.sheetAdapter.getJSONArray().toString());
        fragment.startActivityForResult(intent, FragmentSchedule.REQUEST_CODE_ADD_DEVICE, options);
    }
}
