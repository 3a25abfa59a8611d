/*
 * Routes taps on the pill info list by row position, but only while the list is enabled. Rows 1, 2
 * and 4 open the dose, refill and low-inventory-setting screens, with the toolbar as a shared
 * element and the info screen's extras passed on. Row 3 toggles the low-inventory reminder switch,
 * sends the new value to the server, and reloads the pill info from the reply. Any other position
 * does nothing.
 */
package app.tallavo.listeners.schedule;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.flyingwing.android.widget.CustomRecyclerAdapter;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.connect.ConnectEvent;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.schedule.SchedulePiIlLowInventorySetting;
import com.velvivio.tallavo.view.schedule.SchedulePillDose;
import com.velvivio.tallavo.view.schedule.SchedulePillInfo;
import com.velvivio.tallavo.view.schedule.SchedulePillRefill;
import com.velvivio.tallavo.view.widget.RecyclerAdapterSchedulePill;

import org.json.JSONObject;

public class SchedulePillInfoItemClickListener implements CustomRecyclerAdapter.OnItemClickListener {
	public final SchedulePillInfo info;
	public final boolean enabled;
	public final Toolbar toolbar;
	public final StorageInteractor interactor;
	public final JSONObject schedule;
	
	public SchedulePillInfoItemClickListener(
			final SchedulePillInfo info, final boolean enabled, final Toolbar toolbar, final StorageInteractor interactor,
			final JSONObject schedule
	) {
		this.info = info;
		this.enabled = enabled;
		this.toolbar = toolbar;
		this.interactor = interactor;
		this.schedule = schedule;
	}
	
	@Override
	public void onItemClick(CustomRecyclerAdapter adapter, RecyclerView.ViewHolder holder, String viewType, int position) {
		// A disabled list ignores every tap, the switch row included.
		if (!enabled) return;
		switch (position) {
			case 1: {
				Pair<View, String> p1 = Pair.create((View)toolbar, "toolbar");
				ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(info, p1);
				Intent intent = new Intent(info, SchedulePillDose.class);
				intent.putExtras(info.getIntent().getExtras());
				ActivityCompat.startActivityForResult(info, intent, 202, options.toBundle());
				break;
			}
			case 2: {
				Pair<View, String> p1 = Pair.create((View)toolbar, "toolbar");
				ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(info, p1);
				Intent intent = new Intent(info, SchedulePillRefill.class);
				intent.putExtras(info.getIntent().getExtras());
				intent.putExtra("pill_stock", info.pillStock.toString());
				// The request code depends on the displaytype extra: 7 gives 301, 8 gives 302, and
				// a missing extra or any other value gives 202. The refill result therefore comes
				// back under a code tied to how the info screen was opened.
				if (
						info.getIntent().hasExtra("displaytype") &&
								info.getIntent().getIntExtra("displaytype", 0) == 7
				) {
					ActivityCompat.startActivityForResult(info, intent, 301, options.toBundle());
				} else
					if (
							info.getIntent().hasExtra("displaytype") &&
									info.getIntent().getIntExtra("displaytype", 0) == 8
					) {
						ActivityCompat.startActivityForResult(info, intent, 302, options.toBundle());
					} else {
						ActivityCompat.startActivityForResult(info, intent, 202, options.toBundle());
					}
				break;
			}
			case 3: {
				RecyclerAdapterSchedulePill.ViewHolder _holder = (RecyclerAdapterSchedulePill.ViewHolder)holder;
				// The switch is flipped in code and isEditing is read from it again afterwards, so
				// isEditing ends equal to the switch. For example, a checked switch first gives
				// true, is then unchecked, and isEditing ends false, which is sent as the string
				// false.
				info.isEditing = _holder.lowInventorySwitch.isChecked();
				_holder.lowInventorySwitch.setChecked(!info.isEditing);
				info.isEditing = _holder.lowInventorySwitch.isChecked();
				// On a JSONObject reply, the stock is replaced, the toolbar redrawn and the pill
				// info reloaded. Any other reply changes nothing here, though the switch has
				// already moved.
				ConnectEvent.getInstance().updatePillStockDataForPillStockID(
						info, interactor.readLoginToken(), interactor.optPillStockUUID(info.pillStock), null, String.valueOf(info.isEditing), null,
						new Handler(
								new Handler.Callback() {
									@Override
									public boolean handleMessage(Message msg) {
										Object obj = msg.obj;
										if (obj instanceof JSONObject) {
											info.pillStock = (JSONObject)obj;
											Global.getToolbar(info, ContextCompat.getDrawable(info, R.color.Transparent), true);
											info.loadPillInfo(schedule, info.updateHandler);
										}
										return false;
									}
								}
						)
				);
				break;
			}
			case 4: {
				// The setting row opens only while the reminder is on, as tracked by isEditing;
				// otherwise the tap is dropped.
				if (!info.isEditing) return;
				Pair<View, String> p1 = Pair.create((View)toolbar, "toolbar");
				ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(info, p1);
				Intent intent = new Intent(info, SchedulePiIlLowInventorySetting.class);
				intent.putExtras(info.getIntent().getExtras());
				intent.putExtra("pill_stock", info.pillStock.toString());
				ActivityCompat.startActivityForResult(info, intent, 202, options.toBundle());
				break;
			}
		}
	}
}
