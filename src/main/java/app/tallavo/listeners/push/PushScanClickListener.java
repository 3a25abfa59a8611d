package app.tallavo.listeners.push;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;

import com.velvivio.tallavo.view.pillboxes.TallavoPush;
import com.velvivio.tallavo.view.pillboxes.TallavoScan;

public class PushScanClickListener implements View.OnClickListener {
	public final TallavoPush push;
	public final Toolbar toolbar;
	
	public PushScanClickListener(final TallavoPush push, final Toolbar toolbar) {
		this.push = push;
		this.toolbar = toolbar;
	}
	
	@Override
	public void onClick(View view) {
		Pair<View, String> p1 = Pair.create(toolbar, "toolbar");
		Pair<View, String> p2 = Pair.create(view, "sharedElement");
		// The toolbar and the tapped view animate into TallavoScan as shared elements.
		ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(push, p1, p2);
		
		Intent intent = new Intent(push, TallavoScan.class);
		// The tallavo list this screen received is forwarded as is, and a missing extra is passed
		// on as null.
		intent.putExtra("pillboxes", push.getIntent().getStringExtra("pillboxes"));
		push.startActivity(intent, options.toBundle());
	}
}
