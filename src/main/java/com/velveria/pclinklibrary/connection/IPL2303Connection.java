package com.velveria.pclinklibrary.connection;

/**
 * USB serial links that are opened and closed explicitly (PL2303Connection, TD4143Connection).
 */
public interface IPL2303Connection {
	void connect();

	void disconnect();
}
