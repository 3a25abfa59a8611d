/*
 * Posts an empty what-0 message to the FdaDrugNdcCallback's handler, if set, once that callback's
 * request has failed.
 */
package com.velvivio.tallavo.model.connect;

public class FdaDrugNdcFailureNotifier implements Runnable{
	 public final FdaDrugNdcCallback callback;
	 public FdaDrugNdcFailureNotifier(final FdaDrugNdcCallback callback){
		 this.callback = callback;
	 }
	@Override
	public void run() {
		if(callback.handler!=null){
			callback.handler.sendEmptyMessage(0);
		}
	}
}
