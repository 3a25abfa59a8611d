/*
 * Startup routing run from the First screen. When both a cached login account and a token exist,
 * it opens Main. In that case it copies the launch intent's extras and action when the launch
 * carried a notification or upgrade extra. Otherwise it opens the login screen with a fade. In
 * both branches First finishes, so Back does not return to it.
 */
package app.drawer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.ActivityOptionsCompat;

import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.First;
import com.velvivio.tallavo.view.LoginActivity;
import com.velvivio.tallavo.view.Main;

import java.util.Objects;

final public class FirstLaunchRouter implements Runnable {

	public final First activity;
	
	@Override
	public final void run() {
		// Go to Main when a login account and token are cached, otherwise to the login screen
		Activity activity = this.activity;
		StorageInteractor instance = StorageInteractor.getInstance();
		// Both values must be non-empty, and TextUtils.isEmpty treats null and "" alike.
		if (!TextUtils.isEmpty(instance.readLoginAccount()) && !TextUtils.isEmpty(instance.readLoginToken())) {
			Intent intent = new Intent(
					activity,
					Main.class);

			// Only these two extras cause the bundle and action to be copied, so Main receives the
			// same extras as the launch intent.
			if (activity.getIntent()
					.hasExtra("received_notification") ||
					activity.getIntent()
							.hasExtra("fw_upgrade_available")) {
				Bundle bundle = activity.getIntent()
						.getExtras();
				// getExtras can return null, and requireNonNull turns that into an immediate
				// NullPointerException instead of a silent putExtras of nothing.
				Objects.requireNonNull(bundle);
				intent.putExtras(bundle);
				intent.setAction(activity.getIntent()
						.getAction());
			}

			activity.startActivity(intent);
			activity.finish();
		} else {
			// The framework fade_in and fade_out animations apply to this one transition only.
			activity.startActivity(new Intent(
					activity,
					LoginActivity.class),
					ActivityOptionsCompat.makeCustomAnimation(
							activity,
							android.R.anim.fade_in,
							android.R.anim.fade_out)
							.toBundle());
			activity
					.finish();
		}
	}

	public FirstLaunchRouter(First activity) {
		this.activity = activity;
	}
}
