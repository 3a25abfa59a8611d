/*
 * Turns an OkHttp reply into Handler messages: a JSON status code other than 1 is first posted as
 * an empty message with that code as what, and the "data" object then follows as obj. A transport
 * failure posts a bare what-0 message through FdaDrugRxcuiFailureNotifier.
 */
package com.velvivio.tallavo.model.connect;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.flyingwing.android.util.Utils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class FdaDrugRxcuiCallback implements Callback{	
	public final Context context;
	public final Handler handler;
	public FdaDrugRxcuiCallback(final ConnectEvent connectEvent, final Context context,
			final Handler handler){
		this.context = context;
		this.handler = handler;
	}
	/**
	 * Requires context to be an Activity, or the cast throws.
	 */
	@Override
	public void onFailure(Call call, IOException e) {
		((Activity)context).runOnUiThread(new FdaDrugRxcuiFailureNotifier(this));
		
	}

	@Override
	public void onResponse(Call call, Response response) throws IOException {
		String responseString = response.body().string();
		// An empty or non-JSON body returns without notifying the handler.
		if(responseString.length()==0){
			return;
		}
		JSONObject responseJson = null;
		try{
			responseJson = new JSONObject(responseString);
		}catch(JSONException e){
			// not valid JSON, response is ignored
		}
		
		if(responseJson!=null){
			JSONObject meta = Utils.getJSONObjectInJO(responseJson, "status");
			final int code = meta.optInt("code");
			if(handler!=null){
				if(code!=1){
					handler.sendEmptyMessage(code);
				}
			}
			// what stays 0 here, matching the failure notifier, so only obj tells the two apart.
			Message message = Message.obtain(handler);
			message.obj = Utils.getJSONObjectInJO(responseJson, "data");
			if(handler!=null){
				handler.sendMessage(message);
			}
			
			
		}
		
	}
	
}
