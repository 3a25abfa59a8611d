package app.tallavo.listeners.push;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;

import com.velvivio.tallavo.view.pillboxes.TallavoBattery;
import com.velvivio.tallavo.view.pillboxes.TallavoPush;

public class PushBatteryClickListener implements View.OnClickListener {
	public final TallavoPush push;
	public final Toolbar toolbar;
	
	public PushBatteryClickListener(final TallavoPush push, final Toolbar toolbar) {
		this.push = push;
		this.toolbar = toolbar;
	}
	
	@Override
	public void onClick(View view) {
		Pair<View, String> p1 = Pair.create(toolbar, "toolbar");
		Pair<View, String> p2 = Pair.create((View)push.buttons[1], "sharedElement");
		Pair<View, String> p3 = Pair.create(view, "sharedElement2");
		// The toolbar, the tapped view and the second push button become shared elements, so
		// TallavoBattery must use the same transition names.
		ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(push, p1, p3, p2);
		Intent intent = new Intent(push, TallavoBattery.class);
		// TallavoBattery opens in double-confirm mode, and its result comes back to the push
		// screen under request code 101.
		intent.putExtra("isDoubleConfirm", true);
		ActivityCompat.startActivityForResult(push, intent, 101, options.toBundle());
	}
}
