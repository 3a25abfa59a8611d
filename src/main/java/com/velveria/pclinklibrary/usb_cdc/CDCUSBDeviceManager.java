package com.velveria.pclinklibrary.usb_cdc;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;

/**
 * USB meter link through the device's HID interface: data goes over its interrupt endpoints, and
 * the serial line settings (line control block) are written as a HID feature report.
 */
public class CDCUSBDeviceManager {

	public static final int TIMEOUT_MILLIS = 100;
	/** HID class request SET_REPORT, and the report types in the high byte of wValue. */
	public static final int HID_SET_REPORT = 0x09;
	public static final int HID_REPORT_TYPE_OUTPUT = 0x02;
	public static final int HID_REPORT_TYPE_FEATURE = 0x03;
	/** Host to device, class request, to the interface. */
	public static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;

	public final Context context;
	public final Handler uiHandler;
	public final UsbManager usbManager;

	public UsbDeviceConnection connection;
	public UsbInterface hidInterface;
	public UsbEndpoint inEndpoint;
	public UsbEndpoint outEndpoint;
	public byte[] lineControl;

	public CDCUSBDeviceManager(Context context, Handler uiHandler, UsbManager usbManager) {
		this.context = context;
		this.uiHandler = uiHandler;
		this.usbManager = usbManager;
	}

	public Handler getUIHandler() {
		return uiHandler;
	}

	/** The device's first HID interface, or null when it has none. */
	public UsbInterface findHIDInterface(UsbDevice device) {
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			UsbInterface usbInterface = device.getInterface(i);
			if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
				return usbInterface;
			}
		}
		return null;
	}

	/**
	 * Opens the device, claims its HID interface and picks the interrupt endpoints. Returns false
	 * when the device has no HID interface or no input endpoint.
	 */
	public boolean initDevice(Context context, UsbManager usbManager, UsbDevice device,
			SerialSettings settings) throws USBTerminalException {
		hidInterface = findHIDInterface(device);
		if (hidInterface == null) {
			return false;
		}
		inEndpoint = null;
		outEndpoint = null;
		for (int i = 0; i < hidInterface.getEndpointCount(); i++) {
			UsbEndpoint endpoint = hidInterface.getEndpoint(i);
			if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_INT) {
				continue;
			}
			if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
				inEndpoint = endpoint;
			} else {
				outEndpoint = endpoint;
			}
		}
		if (inEndpoint == null) {
			return false;
		}
		connection = usbManager.openDevice(device);
		if (connection == null) {
			throw new USBTerminalException("Cannot open USB device " + device.getDeviceName());
		}
		if (!connection.claimInterface(hidInterface, true)) {
			connection.close();
			connection = null;
			throw new USBTerminalException("Cannot claim HID interface of " + device.getDeviceName());
		}
		SocketLogger.debug("initDevice: " + device.getDeviceName() + " " + settings);
		return true;
	}

	/** Keeps the line control block that SetFeatureReport writes. */
	public void MakeLineControl(byte[] lineControl) {
		this.lineControl = lineControl;
	}

	/** Writes the line control block as feature report 0. */
	public void SetFeatureReport() {
		connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, HID_SET_REPORT,
				HID_REPORT_TYPE_FEATURE << 8, hidInterface.getId(), lineControl,
				lineControl.length, TIMEOUT_MILLIS);
	}

	/** One read from the input endpoint; null when nothing arrived within the timeout. */
	public byte[] recv() {
		UsbDeviceConnection connection = this.connection;
		if (connection == null) {
			return null;
		}
		byte[] buffer = new byte[inEndpoint.getMaxPacketSize()];
		int length = connection.bulkTransfer(inEndpoint, buffer, buffer.length, TIMEOUT_MILLIS);
		if (length <= 0) {
			return null;
		}
		byte[] data = new byte[length];
		System.arraycopy(buffer, 0, data, 0, length);
		return data;
	}

	/**
	 * Sends data on the output endpoint, or as an output report when the interface has none.
	 */
	public void send(byte[] data) {
		if (outEndpoint != null) {
			connection.bulkTransfer(outEndpoint, data, data.length, TIMEOUT_MILLIS);
		} else {
			connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, HID_SET_REPORT,
					HID_REPORT_TYPE_OUTPUT << 8, hidInterface.getId(), data, data.length,
					TIMEOUT_MILLIS);
		}
	}

	public void close() {
		UsbDeviceConnection connection = this.connection;
		this.connection = null;
		if (connection != null) {
			connection.releaseInterface(hidInterface);
			connection.close();
		}
	}
}
