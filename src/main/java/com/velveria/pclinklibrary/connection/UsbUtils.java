/*
 * Drives a USB CDC meter link on Android. The constructor builds a CDCUSBDeviceManager around this
 * object's handler, prepares the permission intent and filters, asks permission for an already
 * attached device with a matching vendor id, and loads the serial settings. After start()
 * registers usbReceiver, its permission and attach branches call prepareDevice. prepareDevice
 * initialises the device, starts a DataReceiveThread and reports didConnect, while the detach
 * branch stops that thread and reports didDisconnect. Payloads delivered to the handler collect in
 * receivedBytes, and recvData and sendData pass bytes straight through deviceManager.
 */
package com.velveria.pclinklibrary.connection;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;

import com.velveria.pclinklibrary.usb_cdc.CDCUSBDeviceManager;
import com.velveria.pclinklibrary.usb_cdc.DataReceiveThread;
import com.velveria.pclinklibrary.usb_cdc.SerialSettings;
import com.velveria.pclinklibrary.usb_cdc.SocketLogger;
import com.velveria.pclinklibrary.usb_cdc.USBTerminalException;

import java.util.ArrayList;
import java.util.List;

public class UsbUtils {
    public UsbManager usbManager = null;
    public ITD4143Conn connection;
    public Context context;
    public CDCUSBDeviceManager deviceManager = null;
    public DataReceiveThread dataReceiveThread = null;
    public PendingIntent permissionIntent = null;
    public SerialSettings serialSettings = new SerialSettings();

    /**
     * Grows by one unsigned value (0 to 255) for each payload byte the handler takes, in arrival
     * order.
     */
    public List<Integer> receivedBytes = new ArrayList<Integer>();
    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates UsbUtils; the constructor passes it to CDCUSBDeviceManager.
     */
    public final android.os.Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5:
                    // first byte holds the length, payload follows
                    byte[] data = (byte[]) msg.obj;
                    // The loop stops before index length, so data[0] = 4 adds data[1], data[2] and
                    // data[3]; a length byte of 0x80 or more reads as negative and adds nothing.
                    byte length = data[0];
                    for (int i = 1; i < length; ++i) {
                        // Masking keeps a byte such as -1 as 255 instead of -1.
                        receivedBytes.add(data[i] & 0xFF);
                    }
                    break;
            }
        }
    };

    public IntentFilter permissionFilter;
    public IntentFilter attachedFilter;
    public IntentFilter detachedFilter;

    public final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Same action string as permissionIntent, so this branch gets the answer to each
            // requestPermission call made through it.
            if ("com.holtek.usb_cdc.USB_PERMISSION".equals(action)) {
                // Locks the anonymous receiver object, not the enclosing UsbUtils.
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            prepareDevice(UsbUtils.this, device);
                        }
                    } else {
                        // A refusal is only reported to the connection; nothing here asks again.
                        connection.cancelPermission();
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        // Attach events for any other vendor and product pair are ignored, while
                        // the constructor's startup scan checks the vendor id alone.
                        if (device.getVendorId() != 1241
                                || device.getProductId() != 46436) {
                            return;
                        }

                        // prepareDevice requests permission itself if it is not yet held, so
                        // attaching works with or without an earlier grant.
                        if (deviceManager.findHIDInterface(device) != null) {
                            prepareDevice(UsbUtils.this, device);
                        }
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
        	    synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        if (device.getVendorId() != 1241 ||
                        		device.getProductId() != 46436) {
                            return;
                        }

                        // only act while a receive thread is running
                    	if (dataReceiveThread != null) {
        					SocketLogger.debug("Interrupt thread");
                            // Interrupts before closing deviceManager, then nulls the field so a
                            // repeated detach broadcast does nothing.
                            dataReceiveThread.interrupt();
        					dataReceiveThread = null;
        					deviceManager.close();
                            connection.didDisconnect();
                        }
                    }
                }
            }
        }
    };

    public UsbUtils(Context context, ITD4143Conn connection) {
        this.context = context;
        this.connection = connection;

        // Get USB manager
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Must exist before the scan below, which calls findHIDInterface on it.
        deviceManager = new CDCUSBDeviceManager(context, handler, usbManager);

        // FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent with request code 0 and
        // replaces its extras.
        permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.holtek.usb_cdc.USB_PERMISSION"), PendingIntent.FLAG_UPDATE_CURRENT);
        permissionFilter = new IntentFilter("com.holtek.usb_cdc.USB_PERMISSION");
        attachedFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        detachedFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);

        // Check already connected devices
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            // The break means at most one device is asked for, the first match in the device map;
            // its product id is not checked.
            if (deviceManager.findHIDInterface(device) != null &&
                device.getVendorId() == 1241) {
                // The answer arrives as a broadcast, which is handled only once start() has
                // registered usbReceiver.
                usbManager.requestPermission(device, permissionIntent);

                break;
            }
        }
        

        // prepareDevice uses these settings for initDevice and for file logging.
        SharedPreferences settings = this.context.getSharedPreferences("cdc_settings", Context.MODE_PRIVATE);
        serialSettings.loadPreferences(settings);
    }

    /**
     * Returns true only after the device is initialised, a receive thread is started and
     * didConnect is called; it returns false on init failure, on USBTerminalException, or while
     * permission is still missing.
     */
    public static boolean prepareDevice(UsbUtils usbUtils, UsbDevice device) {
        if (usbUtils.usbManager.hasPermission(device)) {
            SocketLogger.debug("prepareDevice: " + usbUtils.serialSettings);

            try {
                // A false result or an exception returns before any thread starts, so the
                // connection hears nothing.
                if (!usbUtils.deviceManager.initDevice(usbUtils.context, usbUtils.usbManager, device, usbUtils.serialSettings)) {
                    return false;
                }
            } catch (USBTerminalException e) {
                return false;
            }

            // Eight bytes, all zero except index 1 (0x4b) and index 6 (8), handed to
            // MakeLineControl before SetFeatureReport sends it.
            byte[] lineControl = new byte[8];
            lineControl[1] = 0x4b;
            lineControl[6] = (byte)8;

            // Exceptions from these two calls are swallowed, so the receive thread starts and
            // didConnect fires even if line setup failed.
            try {
                usbUtils.deviceManager.MakeLineControl(lineControl);
                usbUtils.deviceManager.SetFeatureReport();
            } catch (Exception e) {
            }

            // Overwrites the field the detach branch later interrupts; enableFileLogging comes
            // from the preferences loaded in the constructor.
            usbUtils.dataReceiveThread = new DataReceiveThread(usbUtils.context, usbUtils.deviceManager, usbUtils.serialSettings.enableFileLogging);
            usbUtils.dataReceiveThread.start();

			usbUtils.connection.didConnect();

            return true;
        } else {
            // If granted, usbReceiver's permission branch calls prepareDevice again.
            usbUtils.usbManager.requestPermission(device, usbUtils.permissionIntent);
			return false;
        }
    }

    /**
     * Copies one recv() result into the caller's array and returns its length; the array must be
     * at least that long, otherwise arraycopy throws and 0 is returned, the same value as for any
     * other failure.
     */
    public int recvData(byte[] data) {
        try {
            byte[] bulkData = deviceManager.recv();
            int length = bulkData.length;
            System.arraycopy(bulkData, 0, data, 0, length);

            return length;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns true unless send throws.
     */
    public boolean sendData(byte[] data) {
        try {
            deviceManager.send(data);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * One receiver, three registrations; until this runs, permission answers and attach or detach
     * events are not seen.
     */
    public void start() {
        context.registerReceiver(usbReceiver, permissionFilter);
        context.registerReceiver(usbReceiver, attachedFilter);
        context.registerReceiver(usbReceiver, detachedFilter);
    }

    /**
     * One unregisterReceiver call removes every filter registered for usbReceiver; Android throws
     * IllegalArgumentException if it is not registered.
     */
    public void stop() {
        context.unregisterReceiver(usbReceiver);
    }
}
