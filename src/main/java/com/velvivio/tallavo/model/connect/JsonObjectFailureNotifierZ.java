package com.velvivio.tallavo.model.connect;

/**
 * Posted to the UI thread on network failure; reports empty message 0.
 */
public class JsonObjectFailureNotifierZ implements Runnable{
	 public final JsonObjectCallbackZ callback;
	 public JsonObjectFailureNotifierZ(final JsonObjectCallbackZ callback){
		 this.callback = callback;
	 }
	@Override
	public void run() {
		if(callback.handler!=null){
			callback.handler.sendEmptyMessage(0);
		}
	}
}
