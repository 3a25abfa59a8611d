/*
 * Posts an empty what-0 message to the JsonObjectCallback's handler, if set, once that callback's
 * request has failed.
 */
package com.velvivio.tallavo.model.connect;

public class JsonObjectFailureNotifier implements Runnable{
	 public final JsonObjectCallback callback;
	 public JsonObjectFailureNotifier(final JsonObjectCallback callback){
		 this.callback = callback;
	 }
	@Override
	public void run() {
		if(callback.handler!=null){
			callback.handler.sendEmptyMessage(0);
		}
	}
}
