/*
 * Closes the created-schedule screen on a tap and returns RESULT_OK with every extra the screen
 * was started with, so the caller gets back the same data it sent.
 */
package app.tallavo.listeners.schedule;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.velvivio.tallavo.view.schedule.ScheduleCreated;

public class ScheduleCreatedDoneClickListener implements View.OnClickListener {
	public final ScheduleCreated created;
	
	public ScheduleCreatedDoneClickListener(ScheduleCreated created) {
		this.created = created;
	}
	
	@Override
	public void onClick(View view) {
		created.setResult(Activity.RESULT_OK, new Intent().putExtras(created.getIntent().getExtras()));
        created.finish();
	}
}
