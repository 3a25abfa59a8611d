/*
 * Static factories for TD4143, Bluetooth and PL2303 connection objects, each forwarding its
 * arguments unchanged to the matching constructor and keeping no state of its own.
 */
package com.velveria.pclinklibrary.connection.util;

import android.content.Context;
import android.os.Handler;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.connection.PL2303Connection;
import com.velveria.pclinklibrary.connection.TD4143Connection;

public class ConnectionManager {
	public static TD4143Connection createTD4143Connection(Context context, Handler handler) {
		return new TD4143Connection(context, handler);
	}
	
	public static AndroidBluetoothConnection createAndroidBluetoothConnection() {
		return new AndroidBluetoothConnection();
	}
	
	/**
	 * Each overload with a Handler passes it to the constructor; the shorter forms use the
	 * constructor without one.
	 */
	public static AndroidBluetoothConnection createAndroidBluetoothConnection(Handler handler) {
		return new AndroidBluetoothConnection(handler);
	}
	
	
	public static PL2303Connection createPL2303Connection(Context context) {
		return new PL2303Connection(context);
	}
	
	public static PL2303Connection createPL2303Connection(Context context, Handler handler) {
		return new PL2303Connection(context, handler);
	}
}
