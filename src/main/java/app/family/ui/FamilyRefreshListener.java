/*
 * Reloads family and caregiver data on swipe-to-refresh. It asks ConnectEvent for all family data
 * with the login token and handles the reply on a Handler. A JSONObject reply clears the adapter,
 * stores the four parsed lists on the fragment, updates the badge, rebinds the adapter to the
 * lists of the checked role and restores the scroll position. Any reply, JSON or not, then runs
 * onLoaded and stops the spinner. Other listeners in this package call onRefresh through the
 * fragment's refreshListener after accepting or removing invitations and on role switches.
 */
package app.family.ui;

import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velvivio.tallavo.model.connect.ConnectEvent;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.fragment.FragmentFamily;
import com.velvivio.tallavo.view.widget.RecyclerAdapterFamily;

import org.json.JSONObject;

/**
 * Swipe-to-refresh listener that reloads all family and caregiver data.
 */
public class FamilyRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

    public final FragmentFamily fragment;
    public final SwipeRefreshLayout refreshLayout;
    public final StorageInteractor storage;
    public final RecyclerView recyclerView;
    public final RecyclerAdapterFamily adapter;
    public final RadioButton[] roleButtons;
    /**
     * This callback runs after every reply, whether or not it held data.
     */
    public final Runnable onLoaded;

    public FamilyRefreshListener(FragmentFamily fragment,
                                 SwipeRefreshLayout refreshLayout,
                                 StorageInteractor storage,
                                 RecyclerView recyclerView,
                                 RecyclerAdapterFamily adapter,
                                 RadioButton[] roleButtons,
                                 Runnable onLoaded) {
        this.fragment = fragment;
        this.refreshLayout = refreshLayout;
        this.storage = storage;
        this.recyclerView = recyclerView;
        this.adapter = adapter;
        this.roleButtons = roleButtons;
        this.onLoaded = onLoaded;
    }

    @Override
    public void onRefresh() {
        // The spinner is set explicitly so it also shows when onRefresh is called from code rather
        // than from a swipe.
        refreshLayout.setRefreshing(true);
        // new Handler(Callback) binds to the calling thread's Looper, so the reply is handled on
        // the thread that started the refresh.
        ConnectEvent.getInstance().getAllFamily(fragment.getActivity(), storage.readLoginToken(), new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message m) {
                if (m.obj instanceof JSONObject) {
                    JSONObject result = (JSONObject) m.obj;

                    // The scroll state is saved before the adapter is emptied, because clearing
                    // and refilling would otherwise lose the scroll position.
                    Parcelable recyclerViewState = recyclerView.getLayoutManager().onSaveInstanceState();
                    adapter.setHeaderData(null);
                    adapter.setJSONArray(null);
                    // Both notifications use getItemCount read after the two null setters above.
                    adapter.notifyItemRangeRemoved(0, adapter.getItemCount());
                    adapter.notifyItemRangeChanged(0, adapter.getItemCount());

                    // The fragment keeps all four lists, so a role switch can rebind the adapter
                    // without another request.
                    fragment.familyInvitations = storage.optFamilyInvitations(result);
                    fragment.caregiverInvitations = storage.optCaregiverInvitations(result);
                    fragment.familyItems = storage.optFamilyMembers(result);
                    fragment.caregiverMembers = storage.optCaregiverMembers(result);

                    fragment.updateFamilyBadge();

                    // With neither role checked, the adapter stays cleared, although
                    // notifyDataSetChanged still runs.
                    if (fragment.roleToggle.getCheckedRadioButtonId() == roleButtons[0].getId()) {
                        // Family
                        adapter.setHeaderData(fragment.familyInvitations);
                        adapter.setHeaderTag(RecyclerAdapterFamily.TAG_FAMILY);
                        adapter.setJSONArray(fragment.familyItems);
                    } else if (fragment.roleToggle.getCheckedRadioButtonId() == roleButtons[1].getId()) {
                        // Caregiver
                        adapter.setHeaderData(fragment.caregiverInvitations);
                        adapter.setHeaderTag(RecyclerAdapterFamily.TAG_CAREGIVER);
                        adapter.setJSONArray(fragment.caregiverMembers);
                    }
                    adapter.notifyDataSetChanged();

                    // Restore RecyclerView.LayoutManager state so the scroll position is preserved.
                    recyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
                }

                // These also run when the reply is not a JSONObject, so dependent views are
                // updated and the spinner stops even when nothing was loaded.
                onLoaded.run();
                refreshLayout.setRefreshing(false);
                return false;
            }
        }));
    }

}
