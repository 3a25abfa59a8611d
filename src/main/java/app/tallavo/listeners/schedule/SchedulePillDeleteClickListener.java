/*
 * Deletes one pill from a schedule after the user confirms. On the positive button, the entry at
 * the given position is removed from the JSON array and the schedule is stored in DataHold. The
 * delete request then goes either to local storage or to the server, chosen by the pill's uuid.
 * Both paths report to one handler, which returns the schedule text and closes the info screen.
 */
package app.tallavo.listeners.schedule;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.flyingwing.android.widget.SubWindow;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.connect.ConnectEvent;
import com.velvivio.tallavo.model.memory.DataHold;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.schedule.SchedulePillInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchedulePillDeleteClickListener implements View.OnClickListener {
	public final SchedulePillInfo info;
	public final Resources resources;
	public final JSONArray array;
	public final int position;
	public final JSONObject schedule;
	public final StorageInteractor interactor;
	public final JSONObject pillInfo;
	
	public SchedulePillDeleteClickListener(
			final SchedulePillInfo info, final Resources resources, final JSONArray array, final int position, final JSONObject schedule,
			final StorageInteractor interactor, JSONObject pillInfo
	) {
		this.info = info;
		this.resources = resources;
		this.array = array;
		this.position = position;
		this.schedule = schedule;
		this.interactor = interactor;
		this.pillInfo = pillInfo;
	}
	
	@Override
	public void onClick(View view) {
//		Ask the user to confirm the deletion.
		SubWindow.alertBuilderConfirm(
				info, resources.getString(R.string.schedule_pill_delete),
				new SubWindow.ClickAction() {
					@Override
					public void action(View view, int i, Bundle bundle) {
						// Any other button leaves the array and the schedule untouched.
						switch (i) {
							case Dialog.BUTTON_POSITIVE:
								// The entry is removed in memory before the delete request is
								// made, and nothing here puts it back if that request fails.
								array.remove(position);
								DataHold.getInstance().setHoldSchedule(schedule);
								// The callback ignores the message content, so once it is called
								// the screen closes with RESULT_OK however the request ended.
								Handler handler = new Handler(
										new Handler.Callback() {
											@Override
											public boolean handleMessage(Message msg) {
												info.setResult(
														Activity.RESULT_OK,
														new Intent().putExtras(info.getIntent().getExtras()).putExtra("schedule", schedule.toString())
												);
												ActivityCompat.finishAfterTransition(info);
												return false;
											}
										}
								);
//								delete pillInfo from the schedule, locally or on the server
								if (interactor.isAppDefineUuid(pillInfo))
									interactor.deleteSchedulePillMarkByIdsAsync(interactor.optUuid(schedule), interactor.optUuid(pillInfo), handler);
								else
									ConnectEvent.getInstance().deleteSchedulePill(
											info, interactor.readLoginToken(), interactor.optUuid(pillInfo), interactor.optUuid(schedule), handler
							);
						}
					}
				}
		);
	}
}
