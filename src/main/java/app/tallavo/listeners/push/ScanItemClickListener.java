/*
 * Opens the add screen for a device the user picks from the scan list. The tapped row's JSON entry
 * is read by its position. If the network is unavailable, an alert is shown and nothing else
 * happens. Otherwise the scan is reset, the row's anchor view and the toolbar become shared
 * elements, and the device JSON goes to TallavoAdd, whose result returns to the scan screen.
 */
package app.tallavo.listeners.push;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.flyingwing.android.net.NetworkUtils;
import com.flyingwing.android.util.Utils;
import com.flyingwing.android.widget.CustomRecyclerAdapter;
import com.flyingwing.android.widget.SubWindow;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.view.pillboxes.TallavoAdd;
import com.velvivio.tallavo.view.pillboxes.TallavoScan;

import org.json.JSONObject;

public class ScanItemClickListener implements CustomRecyclerAdapter.OnItemClickListener {
	public final TallavoScan scan;
	public final Toolbar toolbar;
	
	public ScanItemClickListener(TallavoScan scan, Toolbar toolbar) {
		this.scan = scan;
		this.toolbar = toolbar;
	}
	
	@Override
	public void onItemClick(CustomRecyclerAdapter adapter, RecyclerView.ViewHolder holder, String viewType, int position) {
		JSONObject device = Utils.getJSONObjectInJA(adapter.getJSONArray(), position);
		if (!NetworkUtils.isAvailable(scan)) {
			SubWindow.alertBuilderMessage(scan, scan.getString(R.string.common_network_not_available));
			return;
		}
		
		scan.resetScan(true);
		View sharedElement = holder.itemView.findViewById(R.id.anchorView);
		// The anchor view is named at click time so its transition name matches the name passed in
		// the pair below, and a recycled row gets the name set again on each tap.
		ViewCompat.setTransitionName(sharedElement, "sharedElement");
		Pair<View, String> p1 = Pair.create(toolbar, "toolbar");
		Pair<View, String> p2 = Pair.create(sharedElement, "sharedElement");
		ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(scan, p1, p2);
		
		// The selected device is passed as its JSON text, and TallavoAdd returns its result under
		// request code 11.
		Intent intent = new Intent(scan, TallavoAdd.class);
		intent.putExtra("device", device.toString());
		scan.startActivityForResult(intent, 11, options.toBundle());
	}
}
