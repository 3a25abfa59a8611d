/*
 * Handles a tap on the push screen by closing that screen with its reverse shared-element
 * transition.
 */
package app.tallavo.listeners.push;

import android.view.View;

import androidx.core.app.ActivityCompat;

import com.velvivio.tallavo.R;
import com.velvivio.tallavo.view.pillboxes.TallavoPush;

public class PushOkClickListener implements View.OnClickListener {
	public final TallavoPush push;
	
	public PushOkClickListener(final TallavoPush push) {
		this.push = push;
	}
	
	@Override
	public void onClick(View view) {
		// The second push button is relabelled with the OK text before the exit transition starts.
		push.buttons[1].setText(push.getString(R.string.common_ok));
		ActivityCompat.finishAfterTransition(push);
	}
}
