/*
 * Handles the save tap the same way the done tap is handled: the screen finishes with RESULT_OK
 * and returns, unchanged, every extra it was started with.
 */
package app.tallavo.listeners.schedule;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.velvivio.tallavo.view.schedule.ScheduleCreated;

public class ScheduleCreatedSaveClickListener implements View.OnClickListener {
	public final ScheduleCreated created;
	
	public ScheduleCreatedSaveClickListener(ScheduleCreated created) {
		this.created = created;
	}
	
	@Override
	public void onClick(View view) {
		created.setResult(Activity.RESULT_OK, new Intent().putExtras(created.getIntent().getExtras()));
		created.finish();
	}
}
