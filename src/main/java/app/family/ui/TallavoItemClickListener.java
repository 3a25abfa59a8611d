/*
 * Serializes the tapped row's JSON into the "device" extra and starts the info screen for a result
 * from the fragment. The toolbar serves as the shared transition element, named "toolbar".
 */
package app.family.ui;

import android.content.Intent;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.flyingwing.android.util.Utils;
import com.flyingwing.android.widget.CustomRecyclerAdapter;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.view.fragment.FragmentTallavo;
import com.velvivio.tallavo.view.pillboxes.TallavoInfoView;

import org.json.JSONObject;

/**
 * Opens the info screen for the tapped tallavo, with request code 12.
 */
public class TallavoItemClickListener implements CustomRecyclerAdapter.OnItemClickListener {

    public final FragmentTallavo fragment;

    public final Toolbar toolbar;

    public TallavoItemClickListener(FragmentTallavo fragment, Toolbar toolbar) {
        this.fragment = fragment;
        this.toolbar = toolbar;
    }

    @Override
    public void onItemClick(final CustomRecyclerAdapter adapter, RecyclerView.ViewHolder holder, String key, int position) {
        // The flag is set on every tap, before the row lookup.
        Global.shouldIgnoreForGoHomePage = true;
        // The position indexes the adapter's array as is, with no header offset.
        final JSONObject deviceJsonObject = Utils.getJSONObjectInJA(adapter.getJSONArray(), position);
        final Intent intent = new Intent(this.fragment.getActivity(), TallavoInfoView.class);
        intent.putExtra("device", deviceJsonObject.toString());
        this.fragment.startActivityForResult(intent, 12, ActivityOptionsCompat.makeSceneTransitionAnimation(this.fragment.getActivity(), this.toolbar, "toolbar").toBundle());
    }

}
