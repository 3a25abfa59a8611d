/*
 * Opens the pill name screen from the created-schedule screen, with the toolbar and the tapped
 * view animating as shared elements.
 */
package app.tallavo.listeners.schedule;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;

import com.velvivio.tallavo.view.schedule.ScheduleCreated;
import com.velvivio.tallavo.view.schedule.SchedulePillName;

public class ScheduleCreatedNameClickListener implements View.OnClickListener {
	public final ScheduleCreated created;
	public final Toolbar toolbar;
	
	public ScheduleCreatedNameClickListener(ScheduleCreated created, Toolbar toolbar) {
		this.created = created;
		this.toolbar = toolbar;
	}
	
	@Override
	public void onClick(View view) {
		// The names toolbar and sharedElement must match the transition names of the views on the
		// pill name screen, or those views do not animate between the screens.
		Pair<View, String> p1 = Pair.create((View)toolbar, "toolbar");
		Pair<View, String> p2 = Pair.create(view, "sharedElement");
		ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(created, p1, p2);
		Intent intent = new Intent(created, SchedulePillName.class);
		// Every extra of the created-schedule screen is forwarded, and the name screen's result
		// comes back here under request code 21.
		intent.putExtras(created.getIntent().getExtras());
		ActivityCompat.startActivityForResult(created, intent, 21, options.toBundle());
	}
}
