/*
 * Responds to a switch between the two roles. It starts a server reload through the fragment's
 * refreshListener. It then rebinds the adapter at once to the fragment's cached lists for the new
 * role, keeping the scroll position, and runs onChanged. When the reload's reply arrives, it
 * replaces the adapter data again.
 */
package app.family.ui;

import android.os.Parcelable;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.IdRes;
import androidx.recyclerview.widget.RecyclerView;

import com.velvivio.tallavo.view.fragment.FragmentFamily;
import com.velvivio.tallavo.view.widget.RecyclerAdapterFamily;

/**
 * Listener for switching between the family and caregiver role toggle.
 */
public class RoleCheckedListener implements RadioGroup.OnCheckedChangeListener {

    public final FragmentFamily fragment;
    public final RecyclerView recyclerView;
    public final RadioButton[] roleButtons;
    public final RecyclerAdapterFamily adapter;
    /**
     * This runs after the adapter is rebound, so it sees the new role's item count.
     */
    public final Runnable onChanged;

    public RoleCheckedListener(FragmentFamily fragment,
                               RecyclerView recyclerView,
                               RadioButton[] roleButtons,
                               RecyclerAdapterFamily adapter,
                               Runnable onChanged) {
        this.fragment = fragment;
        this.recyclerView = recyclerView;
        this.roleButtons = roleButtons;
        this.adapter = adapter;
        this.onChanged = onChanged;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, @IdRes int id) {
        // Reload data from the server
        fragment.refreshListener.onRefresh();

        // Keep the scroll position unchanged
        Parcelable recyclerViewState = recyclerView.getLayoutManager().onSaveInstanceState();

        // The check compares the id passed in rather than the group's checked id. An id matching
        // neither button leaves the adapter data as it was but still notifies it.
        if (id == roleButtons[0].getId()) {
            // Family
            adapter.setHeaderData(fragment.familyInvitations);
            adapter.setHeaderTag(RecyclerAdapterFamily.TAG_FAMILY);
            adapter.setJSONArray(fragment.familyItems);
        } else if (id == roleButtons[1].getId()) {
            // Caregiver
            adapter.setHeaderData(fragment.caregiverInvitations);
            adapter.setHeaderTag(RecyclerAdapterFamily.TAG_CAREGIVER);
            adapter.setJSONArray(fragment.caregiverMembers);
        }
        // The whole list is rebound, since both the header and the body can differ between roles.
        adapter.notifyDataSetChanged();

        // Restore state
        recyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);

        // Labels and visibility depend on the newly checked role.
        onChanged.run();
    }

}
