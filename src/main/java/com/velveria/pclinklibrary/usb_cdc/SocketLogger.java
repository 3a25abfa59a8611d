package com.velveria.pclinklibrary.usb_cdc;

import android.util.Log;

/**
 * Debug trace of the USB link, written to the Android log under the tag "usb_cdc".
 */
public class SocketLogger {

	public static void debug(String message) {
		Log.d("usb_cdc", message);
	}
}
