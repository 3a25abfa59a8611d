package com.velveria.pclinklibrary.connection;

/**
 * USB device events reported by UsbUtils to the TD4143 connection.
 */
public interface ITD4143Conn {
	void didConnect();

	void didDisconnect();

	void cancelPermission();
}
