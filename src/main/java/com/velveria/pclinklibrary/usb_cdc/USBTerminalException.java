package com.velveria.pclinklibrary.usb_cdc;

/**
 * Opening or claiming the USB meter interface failed (CDCUSBDeviceManager.initDevice).
 */
public class USBTerminalException extends Exception {

	public USBTerminalException(String message) {
		super(message);
	}
}
