package com.velvivio.tallavo.model.connect;

/**
 * Posted to the UI thread on network failure; reports empty message 0.
 */
public class JsonObjectFailureNotifierY implements Runnable{
	 public final JsonObjectCallbackY callback;
	 public JsonObjectFailureNotifierY(final JsonObjectCallbackY callback){
		 this.callback = callback;
	 }
	@Override
	public void run() {
		if(callback.handler!=null){
			callback.handler.sendEmptyMessage(0);
		}
	}
}
