/*
 * Extends ConnectAssign: onConnectionRequest builds the request Message through
 * ConnectAssign.deleteSchedulePill from the stored token and schedule pill id, and
 * onConnectionResponse checks the reply in two stages, first the message through
 * handleMessageWithToast and then the parsed status through checkStatusWithToast, both given the
 * same failure text from resources.
 */
package com.velvivio.tallavo.model.connect;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;

import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.storage.StorageInteractor;

import org.json.JSONObject;

/**
 * Deletes a schedule pill on the server. The local copy is removed only after status code 1.
 * Every other outcome runs ScheduleDeleteRunnable with the response message.
 */
public class ScheduleDeleteCallback extends ConnectAssign{
	public final ConnectEvent connectEvent;
	public final Context context;
	public final String token;
	public final String schedulePillId;
	public final String scheduleId;
	public final Handler handler;
	public final Resources resources;
	public ScheduleDeleteCallback(final ConnectEvent connectEvent, final Context context, 
			final String token, final String schedulePillId, final String scheduleId, final Handler handler,
			final Resources resources){
		super();
		this.connectEvent = connectEvent;
		this.context = context;
		this.token = token;
		this.schedulePillId = schedulePillId;
		this.scheduleId = scheduleId;
		this.handler = handler;
		this.resources = resources;
	}
		
	 @Override
	public Message onConnectionRequest(){
		 return ConnectAssign.deleteSchedulePill(context, token, schedulePillId);
	 }
	 
	 @Override
	public void onConnectionResponse(final Message msg) {
		 final StorageInteractor storageInteractor = StorageInteractor.getInstance();
		 // Built before the checks so both failure branches share one instance holding msg.
		 final ScheduleDeleteRunnable failureOperations = 
				 new ScheduleDeleteRunnable(this, storageInteractor, msg);
		String toastString = resources.getString(R.string.schedule_pill_delete_failed);
		
		 if(ConnectEvent.handleMessageWithToast(connectEvent, context, msg, toastString)){
			 JSONObject json = ConnectEvent.parseResultJson(connectEvent, msg);
			 int code = ConnectEvent.checkStatusWithToast(connectEvent, context, json, toastString);

			 // Only code 1 counts as success; any other value returned by checkStatusWithToast
			 // takes the failure branch.
			 if(code == 1){
					// The local delete runs synchronously and needs both scheduleId and
					// schedulePillId; it finishes before the dialog is dismissed and the handler
					// gets what 0, so that receiver already sees storage updated.
					storageInteractor.deleteScheduleSavePillByIdsSync(scheduleId, schedulePillId, false);
					connectEvent.progressDialog.dismiss();
					if(handler!=null){
						handler.sendEmptyMessage(0);
					}
				}else{
					 failureOperations.run();
				}
		 }else{
			 failureOperations.run();
		 }
		
	 }
}
