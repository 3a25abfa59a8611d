package com.velveria.pclinklibrary.usb_cdc;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Appends received USB data, one hex line per chunk, to usb_cdc.log in the app's files directory.
 * Write errors are only traced, so logging never stops the receive thread.
 */
public class FileLogger {

	public Writer writer;

	public FileLogger(Context context) {
		try {
			writer = new FileWriter(new File(context.getFilesDir(), "usb_cdc.log"), true);
		} catch (IOException e) {
			SocketLogger.debug("FileLogger: " + e);
		}
	}

	public void log(byte[] data) {
		if (writer == null) {
			return;
		}
		StringBuilder line = new StringBuilder();
		for (byte b : data) {
			line.append(String.format("%02X ", b & 0xFF));
		}
		line.append('\n');
		try {
			writer.write(line.toString());
			writer.flush();
		} catch (IOException e) {
			SocketLogger.debug("FileLogger: " + e);
		}
	}

	public void close() {
		if (writer == null) {
			return;
		}
		try {
			writer.close();
		} catch (IOException e) {
			SocketLogger.debug("FileLogger: " + e);
		}
		writer = null;
	}
}
