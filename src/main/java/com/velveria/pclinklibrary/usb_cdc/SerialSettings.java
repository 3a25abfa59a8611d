package com.velveria.pclinklibrary.usb_cdc;

import android.content.SharedPreferences;

/**
 * USB link settings kept in the "cdc_settings" preferences.
 */
public class SerialSettings {

	public static final String KEY_ENABLE_FILE_LOGGING = "enable_file_logging";

	/** When true, DataReceiveThread copies every received chunk to a FileLogger. */
	public boolean enableFileLogging;

	public void loadPreferences(SharedPreferences settings) {
		enableFileLogging = settings.getBoolean(KEY_ENABLE_FILE_LOGGING, false);
	}

	@Override
	public String toString() {
		return "SerialSettings{enableFileLogging=" + enableFileLogging + "}";
	}
}
