/*
 * Stand-in for tw.com.prolific.driver.pl2303.PL2303Driver, the Prolific PL2303 USB-to-serial
 * driver library for Android (a vendor jar served by no package registry). Written from how
 * com.velveria.pclinklibrary.connection.PL2303Connection calls it, with only those members: it
 * finds the PL2303 (vendor id 0x067B) through android.hardware.usb, asks for permission with the
 * given broadcast action, opens its bulk endpoints, sets the line with the standard CDC
 * SET_LINE_CODING / SET_CONTROL_LINE_STATE requests, and reads and writes raw bytes.
 */
package tw.com.prolific.driver.pl2303;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

public class PL2303Driver {

	public static final int PROLIFIC_VENDOR_ID = 0x067B;
	public static final int TIMEOUT_MILLIS = 100;
	/** CDC class requests, host to interface. */
	public static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;
	public static final int SET_LINE_CODING = 0x20;
	public static final int SET_CONTROL_LINE_STATE = 0x22;
	/** DTR and RTS on. */
	public static final int CONTROL_LINE_DTR_RTS = 0x03;

	public enum BaudRate {
		B9600(9600),
		B19200(19200),
		B115200(115200);

		public final int bitsPerSecond;

		BaudRate(int bitsPerSecond) {
			this.bitsPerSecond = bitsPerSecond;
		}
	}

	public final UsbManager usbManager;
	public final Context context;
	public final String permissionAction;

	public UsbDevice device;
	public UsbDeviceConnection connection;
	public UsbInterface usbInterface;
	public UsbEndpoint inEndpoint;
	public UsbEndpoint outEndpoint;

	public final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (permissionAction.equals(intent.getAction())
					&& intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
					&& device != null) {
				open();
			}
		}
	};

	public PL2303Driver(UsbManager usbManager, Context context, String permissionAction) {
		this.usbManager = usbManager;
		this.context = context;
		this.permissionAction = permissionAction;
	}

	public boolean isConnected() {
		return connection != null;
	}

	/**
	 * Looks for an attached PL2303. Returns false when there is none. With permission it is opened
	 * at once; otherwise permission is requested and the device opens when it is granted.
	 */
	public boolean enumerate() {
		device = null;
		for (UsbDevice candidate : usbManager.getDeviceList().values()) {
			if (candidate.getVendorId() == PROLIFIC_VENDOR_ID) {
				device = candidate;
				break;
			}
		}
		if (device == null) {
			return false;
		}
		if (usbManager.hasPermission(device)) {
			return open();
		}
		context.registerReceiver(permissionReceiver, new IntentFilter(permissionAction));
		usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0,
				new Intent(permissionAction), PendingIntent.FLAG_MUTABLE));
		return true;
	}

	/** Opens the device and picks the bulk endpoints of its first interface. */
	public synchronized boolean open() {
		if (connection != null) {
			return true;
		}
		usbInterface = device.getInterface(0);
		for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
			UsbEndpoint endpoint = usbInterface.getEndpoint(i);
			if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
				continue;
			}
			if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
				inEndpoint = endpoint;
			} else {
				outEndpoint = endpoint;
			}
		}
		if (inEndpoint == null || outEndpoint == null) {
			return false;
		}
		UsbDeviceConnection opened = usbManager.openDevice(device);
		if (opened == null) {
			return false;
		}
		if (!opened.claimInterface(usbInterface, true)) {
			opened.close();
			return false;
		}
		connection = opened;
		return true;
	}

	/**
	 * Sets the line to the baud rate, 8 data bits, no parity, 1 stop bit, and raises DTR/RTS.
	 * Returns 0, or a negative value when the device refused a request.
	 */
	public int InitByBaudRate(BaudRate baudRate) {
		int rate = baudRate.bitsPerSecond;
		byte[] lineCoding = new byte[] {
				(byte) (rate & 0xFF), (byte) ((rate >> 8) & 0xFF),
				(byte) ((rate >> 16) & 0xFF), (byte) ((rate >> 24) & 0xFF),
				0, // 1 stop bit
				0, // no parity
				8  // data bits
		};
		int ret = connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING,
				0, usbInterface.getId(), lineCoding, lineCoding.length, TIMEOUT_MILLIS);
		if (ret < 0) {
			return ret;
		}
		ret = connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_CONTROL_LINE_STATE,
				CONTROL_LINE_DTR_RTS, usbInterface.getId(), null, 0, TIMEOUT_MILLIS);
		return ret < 0 ? ret : 0;
	}

	/** Reads what has arrived into buffer; returns the byte count, 0 when nothing came. */
	public int read(byte[] buffer) {
		UsbDeviceConnection connection = this.connection;
		if (connection == null) {
			return 0;
		}
		int length = connection.bulkTransfer(inEndpoint, buffer, buffer.length, TIMEOUT_MILLIS);
		return Math.max(length, 0);
	}

	/** Writes buffer; returns the byte count written, or a negative value on failure. */
	public int write(byte[] buffer) {
		UsbDeviceConnection connection = this.connection;
		if (connection == null) {
			return -1;
		}
		return connection.bulkTransfer(outEndpoint, buffer, buffer.length, TIMEOUT_MILLIS);
	}

	/** Releases and closes the device. */
	public synchronized void end() {
		if (connection != null) {
			connection.releaseInterface(usbInterface);
			connection.close();
			connection = null;
		}
	}
}
