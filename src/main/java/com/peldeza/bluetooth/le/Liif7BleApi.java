/*
 * Runs Bluetooth LE GATT sessions with devices whose advertised names start with a fixed prefix,
 * covering time, alarms, chamber LEDs, key-press history, speed, battery and over-the-air firmware
 * images. Scanning fills devices, keyed by the hash of each address. The connect methods create a
 * DeviceConnection, which is both the GATT callback and the per-connection state, keyed by the
 * same ID. Public methods only start requests and return RET_* codes; results reach the Handler
 * later as MSG_* messages, most of them with the connection ID in arg1. Each connection allows one
 * outstanding GATT request at a time, guarded by its busy flag. After service discovery,
 * continueInit chains the initial reads and writes from one callback to the next, and a firmware
 * update writes an image header and then streams 16-byte blocks from a timer.
 */
package com.peldeza.bluetooth.le;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * BLE API class for iLiif7.
 */
public class Liif7BleApi {

    static public final int MAX_NAME_LENGTH = 20;
    /**
     * setAlarm writes at most this many alarms. Six bytes each gives a 54-byte buffer, which is
     * sent as three 18-byte packets.
     */
    static public final int MAX_ALARM_NO = 9;
    static public final int MAX_CHAMBER_NO = 7;
    /**
     * FirmwareProgress multiplies image lengths by this word size to get bytes. firmwareBuffer
     * holds 4 * 0x10000 = 262144 bytes, the largest length a 16-bit word count can describe.
     */
    public static final int HAL_FLASH_WORD_SIZE = 4;
    /**
     * Values of Message.what sent to handler. Unless noted at the send site, arg1 carries the
     * connection ID.
     */
    public static final int MSG_BT_NOT_AVAILABLE = 11;
    public static final int MSG_BT_NOT_ENABLED = 12;
    public static final int MSG_FOUND_DEVICE = 13;
    public static final int MSG_SCANNING_STOPPED = 14;
    public static final int MSG_DEVICE_CONNECTED = 21;
    public static final int MSG_DEVICE_CONNECT_FAILED = 22;
    public static final int MSG_DEVICE_DISCONNECTED = 23;
    public static final int MSG_INIT_DONE = 26;
    public static final int MSG_CHAMBER_NO = 31;
    public static final int MSG_HISTORY_DATA = 32;
    public static final int MSG_ALARM_DATA = 33;
    public static final int MSG_VERSION = 34;
    public static final int MSG_BATTERY = 35;
    public static final int MSG_KEY = 36;
    public static final int MSG_LED_SWITCH = 37;
    public static final int MSG_LED_SET = 38;
    public static final int MSG_NAME = 39;
    public static final int MSG_ACCOUNT = 40;
    public static final int MSG_TIME = 41;
    public static final int MSG_TIME_SYNCED = 42;
    public static final int MSG_SYNC_TIME_FAILED = 43;
    public static final int MSG_ALARM_SET = 44;
    public static final int MSG_SET_ALARM_FAILED = 45;
    public static final int MSG_SPEED = 46;
    public static final int MSG_SPEED_CHANGED = 47;
    public static final int MSG_CHANGE_SPEED_FAILED = 48;
    public static final int MSG_FW_VERSION = 49;
    public static final int MSG_FW_UPDATE_PROGRESS = 50;
    public static final int MSG_FW_UPDATE_SUCCESS = 51;
    public static final int MSG_FW_UPDATE_CANCELLED = 52;
    public static final int MSG_FW_UPDATE_FAILED = 53;

    /**
     * Returned at once by the public methods. RET_OK means a request was started, not that it
     * finished; the outcome comes later as a MSG_* message.
     */
    public static final int RET_OK = 0;
    public static final int RET_ERR_BT_NOT_AVAIL = -1;
    public static final int RET_ERR_BT_OFF = -2;
    public static final int RET_ERR_SCANNING = -3;
    public static final int RET_ERR_NOT_SCANNING = -4;
    public static final int RET_ERR_INVALID_PARA = -5;
    public static final int RET_ERR_DEVICE_UNAVAILABLE = -6;
    public static final int RET_ERR_FAILED = -7;
    public static final int RET_ERR_BUSY = -8;
    public static final int RET_ERR_NO_IMAGE_VERSION = -9;
    public static final int RET_ERR_FILE_NOT_EXIST = -10;
    public static final int RET_ERR_READ_FILE_FAILED = -11;
    public static final int RET_ERR_FILE_TYPE_INCORRECT = -12;
    public static final int RET_ERR_NOT_UPDATING_FW = -13;

    public static final String VERSION = "0.5";

    /**
     * Eight-byte payloads meant for setSpeed. After a successful speed write, bytes 6 and 7 of the
     * written value set the connection's request timeout.
     */
    public static final byte[] SPEED_VALUE_1_SEC = {0x20, 0x03, 0x20, 0x03, 0, 0, 0x20, 0x03};
    public static final byte[] SPEED_VALUE_2_SEC = {0x40, 0x06, 0x40, 0x06, 0, 0, 0x40, 0x06};
    public static final byte[] SPEED_VALUE_3_SEC = {(byte) 0x60, 0x09, (byte) 0x60, 0x09, 0, 0, (byte) 0x60, 0x09};
    public static final byte[] SPEED_VALUE_4_SEC = {(byte) 0x7f, 0x0c, (byte) 0x7f, 0x0c, 0, 0, (byte) 0x7f, 0x0c};
    static public final byte[] SPEED_VALUE_OAD = {0x0a, 0, 0x0a, 0, 0, 0, 0x64, 0};

    /**
     * Refers to the same calendar object as Utils.BASE_DATE, so changes made through either name
     * are visible through both.
     */
    public static final GregorianCalendar MIN_DATE = Utils.BASE_DATE;

    /**
     * Custom time service, which also holds the alarm, LED, key-history and key-count
     * characteristics listed below.
     */
    public final static UUID TIME_SERVICE_UUID = UUID.fromString("f000aa90-0451-4000-b000-000000000000");
    public final static UUID TIME_CHAR_UUID = UUID.fromString("f000aa91-0451-4000-b000-000000000000");
    public final static UUID ALARM_DATA_CHAR_UUID = UUID.fromString("f000aa92-0451-4000-b000-000000000000");
    public final static UUID LED_CHAR_UUID = UUID.fromString("f000aa93-0451-4000-b000-000000000000");
    public final static UUID KEY_HISTORY_CHAR_UUID = UUID.fromString("f000aa94-0451-4000-b000-000000000000");
    public final static UUID KEY_COUNT_CHAR_UUID = UUID.fromString("f000aa95-0451-4000-b000-000000000000");

    /**
     * These identifiers use the 16-bit Bluetooth base UUID. The code reads the name, software
     * version, chamber number and account from characteristics under this service.
     */
    public final static UUID DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public final static UUID NAME_CHAR_UUID = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    public final static UUID SOFTWARE_VERSION_CHAR_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public final static UUID CHAMBER_NO_CHAR_UUID = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    public final static UUID ACCOUNT_CHAR_UUID = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");

    public final static UUID SPEED_SERVICE_UUID = UUID.fromString("f000ccc0-0451-4000-b000-000000000000");
    public final static UUID SPEED_READ_CHAR_UUID = UUID.fromString("f000ccc1-0451-4000-b000-000000000000");
    public final static UUID SPEED_WRITE_CHAR_UUID = UUID.fromString("f000ccc2-0451-4000-b000-000000000000");

    /**
     * Firmware update service: the image characteristic carries the header and the version
     * notifications, and the block characteristic receives 18-byte data packets.
     */
    public final static UUID OAD_SERVICE_UUID = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    public final static UUID OAD_IMAGE_CHAR_UUID = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    public final static UUID OAD_BLOCK_CHAR_UUID = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");

    /**
     * Standard Battery Service; the level characteristic holds one unsigned byte, read here as a
     * percentage.
     */
    public final static UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public final static UUID BATTERY_LEVEL_CHAR_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    public final static UUID KEY_SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public final static UUID KEY_CHAR_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    /**
     * Client Characteristic Configuration descriptor. Writing the enable or disable value to it
     * turns notifications on or off at the remote side, in addition to the local
     * setCharacteristicNotification call.
     */
    public final static UUID CLIENT_CONFIG_DESC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);

    /**
     * Single zero byte. It resets the key pending count during init and is the first write of the
     * image-version handshake.
     */
    public static final byte[] ZERO_BYTE_VALUE = new byte[1];
    /**
     * Second write of the image-version handshake, sent once the zero byte has been acknowledged.
     */
    public static final byte[] ONE_BYTE_VALUE = new byte[]{0x01};

    // Handler receiving the MSG_* messages.
    public final Handler handler;
    /**
     * Passed to connectGatt when a new connection is opened.
     */
    public Context context;
    /**
     * Null when the platform has no Bluetooth adapter; scan checks this again on each call.
     */
    public BluetoothAdapter bluetoothAdapter;

    // List of found bluetooth devices.
    public SparseArray<BluetoothDevice> devices = new SparseArray<BluetoothDevice>();
    /**
     * Keyed by the same ID as devices. An entry is added before connectGatt and removed when the
     * link drops, when the connect status fails, or when close runs.
     */
    public SparseArray<DeviceConnection> connections = new SparseArray<DeviceConnection>();

    /**
     * True from startLeScan until stopScanTask runs. It makes scan refuse a second start and makes
     * stopScan refuse when idle.
     */
    public boolean scanning = false;

    /**
     * Shared by every connection, so only one firmware image can be held at a time. fwUpdate loads
     * it and FirmwareWriteTask reads it.
     */
    public final byte[] firmwareBuffer = new byte[HAL_FLASH_WORD_SIZE * 0x10000];
    /**
     * Reused for every block: a 2-byte block index followed by 16 image bytes.
     */
    public final byte[] packetBuffer = new byte[18];

    /**
     * Construction always succeeds. A missing or disabled adapter is only reported through the
     * handler, and later calls return their own error codes.
     */
    public Liif7BleApi(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            handler.obtainMessage(MSG_BT_NOT_AVAILABLE).sendToTarget();
        } else if (!bluetoothAdapter.isEnabled()) {
            handler.obtainMessage(MSG_BT_NOT_ENABLED).sendToTarget();
        }
    }

    /**
     * Read the image information of a firmware file.
     *
     * @param file The firmware file.
     * @return The image information, or null if the file cannot be read.
     */
    public static ImageInfo getImageFileInfo(File file) {
        // Passes null as the buffer argument, whereas fwUpdate passes firmwareBuffer to receive
        // the image data.
        return Utils.readImageInfo(file, null);
    }

    /**
     * Close the BLE API. Disconnect all devices and clear the device lists.
     * This function should be called when the main activity is finishing.
     *
     * @return RET_OK
     */
    public int close() {
        // Only connections that already have a gatt can be disconnected. The others are dropped
        // from the map without any GATT call.
        for (int i = 0; i < connections.size(); i++) {
            DeviceConnection c = connections.valueAt(i);
            // A connection still being set up has no gatt yet.
            if (c != null && c.gatt != null) {
                c.gatt.disconnect();
            }
        }
        // The maps are cleared at once. The later disconnect callbacks then remove IDs that are
        // already gone, which SparseArray ignores.
        connections.clear();
        devices.clear();
        return RET_OK;
    }

    /**
     * Try to connect a bluetooth device.
     *
     * @param connId connection ID.
     * @return RET_OK, RET_ERR_DEVICE_UNAVAILABLE or RET_ERR_FAILED.
     */
    public int connect(int connId) {
        // An existing entry is reused. A reconnect is issued only when it has a gatt and is fully
        // disconnected; a connecting or connected entry just returns RET_OK.
        DeviceConnection connection = connections.get(connId);
        if (connection != null) {
            if (connection.gatt != null) {
                if (connection.connectionState == BluetoothProfile.STATE_DISCONNECTED) {
                    connection.gatt.connect();
                }
            }
            return RET_OK;
        }
        // Make sure the BT device exists.
        BluetoothDevice device = devices.get(connId);
        if (device == null) {
            return Liif7BleApi.RET_ERR_DEVICE_UNAVAILABLE;
        }
        // Stored before connectGatt so that the callback finds its entry. Its gatt field stays
        // null until onConnectionStateChange reports STATE_CONNECTED.
        connection = new DeviceConnection(connId);
        connections.put(connId, connection);
        BluetoothGatt gatt = device.connectGatt(context, false, connection);
        // A null gatt means the connect attempt never started, so the placeholder entry is dropped
        // again.
        if (gatt == null) {
            connections.remove(connId);
            return RET_ERR_FAILED;
        }
        return RET_OK;
    }

    /**
     * Disable the device to emit notification when the battery level characteristic changes.
     *
     * @param connId connection ID.
     * @return RET_OK, RET_ERR_DEVICE_UNAVAILABLE or RET_ERR_BUSY.
     */
    public int disableBatteryNotify(int connId) {
        DeviceConnection connection = connections.get(connId);
        if (connection == null || connection.connectionState != BluetoothProfile.STATE_CONNECTED) {
            return RET_ERR_DEVICE_UNAVAILABLE;
        }
        // Assumes service discovery has found the battery service and its characteristic; the
        // chained calls are not null-checked.
        BluetoothGattCharacteristic c = connection.gatt.getService(BATTERY_SERVICE_UUID).getCharacteristic(BATTERY_LEVEL_CHAR_UUID);
        // The result of the local unregister is not checked on the disable path; only the
        // descriptor write decides the return code.
        connection.gatt.setCharacteristicNotification(c, false);
        BluetoothGattDescriptor descriptor = c.getDescriptor(CLIENT_CONFIG_DESC_UUID);
        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        // The descriptor write is the request that occupies busy, so RET_ERR_BUSY is also returned
        // when another request is still pending.
        if (connection.writeDescriptor2(descriptor)) {
            return RET_OK;
        }
        return RET_ERR_BUSY;
    }

    /**
     * Disable the device to emit notification when the key press characteristic changes.
     *
     * @param connId connection ID.
     * @return RET_OK, RET_ERR_DEVICE_UNAVAILABLE or RET_ERR_BUSY.
     */
    public int disableKeyNotify(int connId) {
        DeviceConnection connection = connections.get(connId);
        if (connection == null || connection.connectionState != BluetoothProfile.STATE_CONNECTED) {
            return RET_ERR_DEVICE_UNAVAILABLE;
        }
        BluetoothGattCharacteristic c = connection.gatt.getService(KEY_SERVICE_UUID).getCharacteristic(KEY_CHAR_UUID);
        connection.gatt.setCharacteristicNotification(c, false);
        BluetoothGattDescriptor descriptor = c.getDescriptor(CLIENT_CONFIG_DESC_UUID);
        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        if (connection.writeDescriptor2(descriptor)) {
            return RET_OK;
        }
        return RET_ERR_BUSY;
    }

    /**
     * Disable LED of all chambers.
     *
     * @param connId connection ID.
     * @return RET_OK, RET_ERR_DEVICE_UNAVAILABLE or RET_ERR_BUSY.
     */
    public int disableLed(int connId) {
        DeviceConnection connection = connections.get(connId);
        if (connection == null || connection.connectionState != BluetoothProfile.STATE_CONNECTED) {
            return RET_ERR_DEVICE_UNAVAILABLE;
        }
        // Set before the write because setLedChambers encodes ledOn into the byte it sends. The
        // flag stays changed even when the write cannot start.
        connection.ledOn = false;
        // A null chamber array leaves the chamber bits to Utils.encodeChamberFlags together with
        // the ledOn flag.
        if (connection.setLedChambers(null)) {
            return RET_OK;
        }
        return RET_ERR_BUSY;
    }

    /**
     * Disconnect a bluetooth device.
     *
     * @param connId connection ID.
     * @return RET_OK, RET_ERR_DEVICE_UNAVAILABLE or RET_ERR_FAILED.
     */
    public int disconnect(int connId) {
        DeviceConnection connection = connections.get(connId);
        if (connection == null) {
            return RET_ERR_DEVICE_UNAVAILABLE;
        }
        // A connection that is still connecting or disconnecting cannot be disconnected here;
        // disconnect(String) handles those cases differently.
        if (connection.connectionState != BluetoothProfile.STATE_CONNECTED) {
            return RET_ERR_FAILED;
        }
        // Cleanup (closing the gatt and removing the entry) happens later, in
        // onConnectionStateChange, when the disconnected state arrives.
        connection.gatt.disconnect();
        return RET_OK;
    }

    /**
     * Enable the device to emit notification when the battery level characteristic changes.
     *
     * @param connId connection ID.
     * @return RET_OK, RET_ERR_DEVICE_UNAVAILABLE or RET_ERR_BUSY.
     */
    public int enableBatteryNotify(int connId) {
        DeviceConnection connection = connections.get(connId);
        if (connection == null || connection.connectionState != BluetoothProfile.STATE_CONNECTED) {
            return RET_ERR_DEVICE_UNAVAILABLE;
        }
        boolean result;
        BluetoothGattCharacteristic c = connection.gatt.getService(BATTERY_SERVICE_UUID).getCharacteristic(BATTERY_LEVEL_CHAR_UUID);
        // If the local registration fails, no descriptor write is attempted and the method reports
        // RET_ERR_BUSY even though no request is pending.
        if (!connection.gatt.setCharacteristicNotification(c, true)) {
            result = false;
        } else {
            BluetoothGattDescriptor descriptor = c.getDescriptor(CLIENT_CONFIG_DESC_UUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            result = connection.writeDescriptor2(descriptor);
        }
        if (result) {
            return RET_OK;
        }
        return RET_ERR_BUSY;
    }

    /**
     * Enable the device to emit notification when the key press characteristic changes.
     *
     * @param connId connection ID.
     * @return RET_OK, RET_ERR_DEVICE_UNAVAILABLE or RET_ERR_BUSY.
     */
    public int enableKeyNotify(int connId) {
        DeviceConnection connection = connections.get(connId);
        if (connection == null || connection.connectionState != BluetoothProfile.STATE_CONNECTED) {
            return RET_ERR_DEVICE_UNAVAILABLE;
        }
        boolean result;
        BluetoothGattCharacteristic c = connection.gatt.getService(KEY_SERVICE_UUID).getCharacteristic(KEY_CHAR_UUID);
        if (!connection.gatt.setCharacteristicNotification(c, true)) {
            result = false;
        } else {
            BluetoothGattDescriptor descriptor = c.getDescriptor(CLIENT_CONFIG_DESC_UUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            result = connection.writeDescriptor2(descriptor);
        }
        if (result) {
            return RET_OK;
        }
        return RET_ERR_BUSY;
    }

    /**
     * Enable LED of all chambers.
     *
     * @param connId connection ID.
     * @return RET_OK, RET_ERR_DEVICE_UNAVAILABLE or RET_ERR_BUSY.
     */
    public int enableLed(int connId) {
        DeviceConnection connection = connections.get(connId);
        if (connection == null || connection.connectionState != BluetoothProfile.STATE_CONNECTED) {
            return RET_ERR_DEVICE_UNAVAILABLE;
        }
        connection.ledOn = true;
        if (connection.setLedChambers(null)) {
            return RET_OK;
        }
        return RET_ERR_BUSY;
    }

    /**
     * Start to update firmware (over-air-download).<br>
     * The device must be connected in advance by connect() and its current
     * image version read by getImageVersion().
     *
     * @param file The new firmware file.
     * @return RET_OK and other errors.
     */
    public int fwUpdate(int connId, final File file) {
        // Rejects null, missing and non-regular files before any connection state is checked.
        if (file == null || !file.isFile() || !file.exists()) {
            return RET_ERR_FILE_NOT_EXIST;
        }
        DeviceConnection connection = connections.get(connId);
        if (connection == null || connection.connectionState != BluetoothProfile.STATE_CONNECTED) {
            return RET_ERR_DEVICE_UNAVAILABLE;
        }
        // currentImage is filled only by an image notification, so getImageVersion must have
        // completed on this connection first.
        if (connection.currentImage == null) {
            return RET_ERR_NO_IMAGE_VERSION;
        }
        // Read firmware file.
        ImageInfo info = Utils.readImageInfo(file, firmwareBuffer);
        if (info == null) {
            return RET_ERR_READ_FILE_FAILED;
        }
        // Step 0: Check firmware type difference
        if (info.imgType == connection.currentImage.imgType) {
            return RET_ERR_FILE_TYPE_INCORRECT;
        }
        // Kept so that the write callback can size FirmwareProgress from its length once the
        // header is acknowledged.
        connection.pendingImage = info;

        // Step 1: Set OAD image characteristic
        connection.fwUpdating = true;
        // Header layout: version, then length, each low byte first, then the 4 uid bytes; bytes 8
        // to 11 stay zero. For example, version 0x0103 gives 0x03, 0x01.
        byte[] data = new byte[12];
        data[0] = (byte) (info.ver & 0xFF);
        data[1] = (byte) (info.ver >> 8);
        data[2] = (byte) (info.len & 0xFF);
        data[3] = (byte) (info.len >> 8);
        System.arraycopy(info.uid, 0, data, 4, 4);
        BluetoothGattCharacteristic imageChar = connection.gatt.getService(OAD_SERVICE_UUID).getCharacteristic(OAD_IMAGE_CHAR_UUID);
        imageChar.setValue(data);
        if (!connection.writeCharacteristic2(imageChar)) {
            return RET_ERR_BUSY;
        }
        // Continued at onCharacteristicWrite() for step 2.
        return RET_OK;
    }

    /**
     * The result arrives as MSG_ACCOUNT, with a null object when the value is empty or starts with
     * a zero byte.
     */
    public int getAccount(int connId) {
        DeviceConnection connection = connections.get(connId);
        if (connection == null || connection.connectionState != BluetoothProfile.STATE_CONNECTED) {
            return RET_ERR_DEVICE_UNAVAILABLE;
        }
        if (connection.readCharacteristic2(connection.gatt.getService(DEVICE_INFO_SERVICE_UUID).getCharacteristic(ACCOUNT_CHAR_UUID))) {
            return RET_OK;
        }
        return RET_ERR_BUSY;
    }

    /**
     * The alarm read is started only through continueInit, which returns at once once initComplete
     * is true; the cleared state is still reset in every case.
     */
    public int getAlarm(int connId) {
        DeviceConnection connection = connections.get(connId);
        if (connection == null || connection.connectionState != BluetoothProfile.STATE_CONNECTED) {
            return RET_ERR_DEVICE_UNAVAILABLE;
        }
        // Reset alarms while getting.
        connection.alarmList.clear();
        connection.alarmPacketCount = 0;
        // Clearing this bit together with the count makes the alarm step collect three fresh
        // packets.
        connection.initFlags &= ~DeviceConnection.INIT_ALARM_LIST;
        connection.continueInit(connection.gatt);
        return RET_OK;
    }

    /**
     * The level arrives as MSG_BATTERY with the percentage in arg2.
     */
    public int getBattery(int connId) {
        DeviceConnection connection = connections.get(connId);
        if (connection == null || connection.connectionState != BluetoothProfile.STATE_CONNECTED) {
            return RET_ERR_DEVICE_UNAVAILABLE;
        }
        if (connection.readCharacteristic2(connection.gatt.getService(BATTERY_SERVICE_UUID).getCharacteristic(BATTERY_LEVEL_CHAR_UUID))) {
            return RET_OK;
        }
        return RET_ERR_BUSY;
    }

    /**
     * The count arrives as MSG_CHAMBER_NO with the number in arg2, and it also updates
     * chamberCount.
     */
    public int getChamberNo(int connId) {
        DeviceConnection connection = connections.get(connId);
        if (connection == null || connection.connectionState != BluetoothProfile.STATE_CONNECTED) {
            return RET_ERR_DEVICE_UNAVAILABLE;
        }
        if (connection.readCharacteristic2(connection.gatt.getService(DEVICE_INFO_SERVICE_UUID).getCharacteristic(CHAMBER_NO_CHAR_UUID))) {
            return RET_OK;
        }
        return RET_ERR_BUSY;
    }

    /**
     * Get current firmware image version.
     *
     * @param connId connection ID.
     * @return RET_OK, RET_ERR_DEVICE_UNAVAILABLE or RET_ERR_BUSY.
     */
    public int getImageVersion(int connId) {
        DeviceConnection connection = connections.get(connId);
        if (connection == null || connection.connectionState != BluetoothProfile.STATE_CONNECTED) {
            return RET_ERR_DEVICE_UNAVAILABLE;
        }
        boolean result = true;
        // A cached image is reported at once with no GATT traffic, and the method returns RET_OK.
        if (connection.currentImage != null) {
            handler.obtainMessage(MSG_FW_VERSION, connection.connId, -1, connection.currentImage).sendToTarget();
        } else {
            // Clearing the bit makes onCharacteristicWrite send ONE_BYTE_VALUE after the zero-byte
            // write. The image info itself comes as a notification handled in
            // onCharacteristicChanged.
            connection.initFlags &= ~DeviceConnection.INIT_OAD_IMAGE_VERSION;
            BluetoothGattCharacteristic c = connection.gatt.getService(OAD_SERVICE_UUID).getCharacteristic(OAD_IMAGE_CHAR_UUID);
            if (!connection.gatt.setCharacteristicNotification(c, true)) {
                result = false;
            } else {// Set notify in oder to get the current image info.
                BluetoothGattDescriptor descriptor = c.getDescriptor(CLIENT_CONFIG_DESC_UUID);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                result = connection.writeDescriptor2(descriptor);
            }
        }
        if (result) {
            return RET_OK;
        }
        return RET_ERR_BUSY;
    }

    /**
     * Reads the key characteristic; bit 7 of byte 4 of the value comes back as MSG_LED_SWITCH,
     * with 1 or 0 in arg2.
     */
    public int getLedSwitch(int connId) {
        DeviceConnection connection = connections.get(connId);
        if (connection == null || connection.connectionState != BluetoothProfile.STATE_CONNECTED) {
            return RET_ERR_DEVICE_UNAVAILABLE;
        }
        if (connection.readCharacteristic2(connection.gatt.getService(KEY_SERVICE_UUID).getCharacteristic(KEY_CHAR_UUID))) {
            return RET_OK;
        }
        return RET_ERR_BUSY;
    }

    /**
     * The result arrives as MSG_NAME, with a null object for an empty value or one that starts
     * with a zero byte.
     */
    public int getName(int connId) {
        DeviceConnection connection = connections.get(connId);
        if (connection == null || connection.connectionState != BluetoothProfile.STATE_CONNECTED) {
            return RET_ERR_DEVICE_UNAVAILABLE;
        }
        if (connection.readCharacteristic2(connection.gatt.getService(DEVICE_INFO_SERVICE_UUID).getCharacteristic(NAME_CHAR_UUID))) {
            return RET_OK;
        }
        return RET_ERR_BUSY;
    }

    /**
     * The result arrives as MSG_VERSION, holding the characteristic's string value from offset 0.
     */
    public int getSoftwareVersion(int connId) {
        DeviceConnection connection = connections.get(connId);
        if (connection == null || connection.connectionState != BluetoothProfile.STATE_CONNECTED) {
            return RET_ERR_DEVICE_UNAVAILABLE;
        }
        if (connection.readCharacteristic2(connection.gatt.getService(DEVICE_INFO_SERVICE_UUID).getCharacteristic(SOFTWARE_VERSION_CHAR_UUID))) {
            return RET_OK;
        }
        return RET_ERR_BUSY;
    }

    /**
     * The result arrives as MSG_SPEED with a String object, built the same way as the name.
     */
    public int getSpeed(int connId) {
        DeviceConnection connection = connections.get(connId);
        if (connection == null || connection.connectionState != BluetoothProfile.STATE_CONNECTED) {
            return RET_ERR_DEVICE_UNAVAILABLE;
        }
        if (connection.readCharacteristic2(connection.gatt.getService(SPEED_SERVICE_UUID).getCharacteristic(SPEED_READ_CHAR_UUID))) {
            return RET_OK;
        }
        return RET_ERR_BUSY;
    }

    /**
     * Returns BluetoothProfile.STATE_CONNECTED, a positive value, or the negative
     * RET_ERR_DEVICE_UNAVAILABLE; no other state is ever returned.
     */
    public int getStatus(int connId) {
        DeviceConnection d = connections.get(connId);
        if (d == null || d.connectionState != BluetoothProfile.STATE_CONNECTED) {
            return RET_ERR_DEVICE_UNAVAILABLE;
        } else {
            return d.connectionState;
        }
    }

    /**
     * Get current date and time. The result is sent as MSG_TIME.
     *
     * @return RET_OK, RET_ERR_DEVICE_UNAVAILABLE or RET_ERR_BUSY.
     */
    public int getTime(int connId) {
        DeviceConnection connection = connections.get(connId);
        if (connection == null || connection.connectionState != BluetoothProfile.STATE_CONNECTED) {
            return RET_ERR_DEVICE_UNAVAILABLE;
        }
        if (connection.readCharacteristic2(connection.gatt.getService(TIME_SERVICE_UUID).getCharacteristic(TIME_CHAR_UUID))) {
            return RET_OK;
        }
        return RET_ERR_BUSY;
    }

    /**
     * Scan bluetooth devices.
     *
     * @param timeout Maximum time in ms. 0 means infinite.
     * @return RET_OK, RET_ERR_BT_NOT_AVAIL, RET_ERR_BT_OFF or RET_ERR_SCANNING.
     */
    public int scan(long timeout) {
        // Zero is the same value as RET_OK, so a non-zero result here is an adapter error.
        int result = 0;
        if (bluetoothAdapter == null) {
            result = RET_ERR_BT_NOT_AVAIL;
        } else if (!bluetoothAdapter.isEnabled()) {
            result = RET_ERR_BT_OFF;
        }
        if (result != 0) {
            return result;
        }
        if (scanning) {
            return RET_ERR_SCANNING;
        }
        // Clear old list before scan.
        devices.clear();
        bluetoothAdapter.startLeScan(scanCallback);
        scanning = true;
        // Set timer to stop scan.
        if (timeout > 0) {
            // Removes any pending stop before posting a new one, so the new timeout counts from
            // this call.
            handler.removeCallbacks(stopScanTask);
            handler.postDelayed(stopScanTask, timeout);
        }
        return RET_OK;
    }

    /**
     * onCharacteristicWrite has no branch for the account characteristic, so no MSG_* confirms the
     * write; the callback only clears busy and calls continueInit.
     */
    public int setAccount(int connId, String account) {
        DeviceConnection connection = connections.get(connId);
        if (connection == null || connection.connectionState != BluetoothProfile.STATE_CONNECTED) {
            return RET_ERR_DEVICE_UNAVAILABLE;
        }
        BluetoothGattCharacteristic c = connection.gatt.getService(DEVICE_INFO_SERVICE_UUID).getCharacteristic(ACCOUNT_CHAR_UUID);
        c.setValue(account);
        if (connection.writeCharacteristic2(c)) {
            return RET_OK;
        }
        return RET_ERR_BUSY;
    }

    /**
     * Set alarm settings.
     *
     * @param alarmList Alarm list to set. {@link #MAX_ALARM_NO} items of alarm at most.
     * @return RET_OK, RET_ERR_DEVICE_UNAVAILABLE, RET_ERR_INVALID_PARA or RET_ERR_BUSY.
     */
    public int setAlarm(int connId, final List<Liif7AlarmData> alarmList) {
        // A null or empty list is rejected before the connection is looked up.
        if (alarmList == null || alarmList.size() == 0) {
            return RET_ERR_INVALID_PARA;
        }
        DeviceConnection connection = connections.get(connId);
        if (connection == null || connection.connectionState != BluetoothProfile.STATE_CONNECTED) {
            return RET_ERR_DEVICE_UNAVAILABLE;
        }

        // Allocate buffer for alarm write: 6 bytes per alarm.
        connection.alarmBuffer = new byte[6 * MAX_ALARM_NO];
        connection.alarmPacketCount = 0;
        byte[] chDataBuf;
        int offset;
        int i = 0;
        // Example with two alarms: slots 0 to 5 and 6 to 11 are filled and bytes 12 to 53 stay
        // zero, yet all three packets are still written.
        for (int size = Math.min(alarmList.size(), MAX_ALARM_NO); i < size; i++) {
            Liif7AlarmData d = alarmList.get(i);
            // Set alarm time.
            chDataBuf = Utils.toTimeBytes(d.getTime());
            System.arraycopy(chDataBuf, 0, connection.alarmBuffer, i * 6, chDataBuf.length);
            offset = i * 6 + chDataBuf.length;
            // Set chamber data
            connection.alarmBuffer[offset] = Utils.encodeChamberFlags(d.getChamberStatus(), connection.ledOn);
            // Set repeat data.
            connection.alarmBuffer[offset + 1] = (byte) d.getRepeat();
        }
        // Write first packet to the alarm data characteristic.
        BluetoothGattCharacteristic c = connection.gatt.getService(TIME_SERVICE_UUID).getCharacteristic(ALARM_DATA_CHAR_UUID);
        // Alarm data is sent as 3 packets of 18 bytes.
        c.setValue(Arrays.copyOfRange(connection.alarmBuffer, 0, 18));
        // alarmPacketCount is reset above, so the write callback counts this packet as the first
        // of three.
        if (connection.writeCharacteristic2(c)) {
            return RET_OK;
        }
        return RET_ERR_BUSY;
    }

    /**
     * Turn on/off LED for specific chambers of the device.
     *
     * @param connId   connection ID.
     * @param chambers The array of the seven chambers. True for on and false
     *                 for off.
     * @return RET_OK, RET_ERR_DEVICE_UNAVAILABLE or RET_ERR_BUSY.
     */
    public int setLed(int connId, boolean[] chambers) {
        DeviceConnection connection = connections.get(connId);
        if (connection == null || connection.connectionState != BluetoothProfile.STATE_CONNECTED) {
            return RET_ERR_DEVICE_UNAVAILABLE;
        }
        // Unlike enableLed and disableLed, this leaves ledOn as it is and only sends the given
        // chamber flags.
        if (connection.setLedChambers(chambers)) {
            return RET_OK;
        }
        return RET_ERR_BUSY;
    }

    /**
     * As with setAccount, no MSG_* is sent when the name write completes.
     */
    public int setName(int connId, String name) {
        DeviceConnection connection = connections.get(connId);
        if (connection == null || connection.connectionState != BluetoothProfile.STATE_CONNECTED) {
            return RET_ERR_DEVICE_UNAVAILABLE;
        }
        BluetoothGattCharacteristic c = connection.gatt.getService(DEVICE_INFO_SERVICE_UUID).getCharacteristic(NAME_CHAR_UUID);
        c.setValue(name);
        if (connection.writeCharacteristic2(c)) {
            return RET_OK;
        }
        return RET_ERR_BUSY;
    }

    /**
     * data must be at least 8 bytes long because the write callback reads bytes 6 and 7 to rescale
     * writeTimeoutMs. The outcome arrives as MSG_SPEED_CHANGED or MSG_CHANGE_SPEED_FAILED.
     */
    public int setSpeed(int connId, byte[] data) {
        DeviceConnection connection = connections.get(connId);
        if (connection == null || connection.connectionState != BluetoothProfile.STATE_CONNECTED) {
            return RET_ERR_DEVICE_UNAVAILABLE;
        }
        BluetoothGattCharacteristic c = connection.gatt.getService(SPEED_SERVICE_UUID).getCharacteristic(SPEED_WRITE_CHAR_UUID);
        c.setValue(data);
        if (connection.writeCharacteristic2(c)) {
            return RET_OK;
        }
        return RET_ERR_BUSY;
    }

    /**
     * Set date and time.
     *
     * @param time New date and time.
     * @return RET_OK, RET_ERR_DEVICE_UNAVAILABLE or RET_ERR_BUSY.
     */
    public int setTime(int connId, final long time) {
        DeviceConnection connection = connections.get(connId);
        if (connection == null || connection.connectionState != BluetoothProfile.STATE_CONNECTED) {
            return RET_ERR_DEVICE_UNAVAILABLE;
        }
        // The outcome arrives as MSG_TIME_SYNCED or MSG_SYNC_TIME_FAILED from the write callback.
        if (connection.setTime2(time)) {
            return RET_OK;
        }
        return RET_ERR_BUSY;
    }

    /**
     * Stop an ongoing firmware updating.
     *
     * @param connId connection ID.
     * @return RET_OK, RET_ERR_DEVICE_UNAVAILABLE or RET_ERR_NOT_UPDATING_FW.
     */
    public int stopFwUpdate(int connId) {
        DeviceConnection connection = connections.get(connId);
        if (connection == null || connection.connectionState != BluetoothProfile.STATE_CONNECTED) {
            return RET_ERR_DEVICE_UNAVAILABLE;
        }
        boolean cancelled = false;
        // Only the flag is cleared and the cancel message sent. FirmwareWriteTask cancels its own
        // timer on its next tick, within about 20 ms.
        if (connection.fwUpdating) {
            connection.fwUpdating = false;
            handler.obtainMessage(MSG_FW_UPDATE_CANCELLED, connection.connId, -1).sendToTarget();
            cancelled = true;
        }
        if (cancelled) {
            return RET_OK;
        }
        return RET_ERR_NOT_UPDATING_FW;
    }

    /**
     * Stop Bluetooth scanning.
     *
     * @return RET_OK or RET_ERR_NOT_SCANNING.
     */
    public int stopScan() {
        // Returns early when idle, so the handler is not touched.
        if (!scanning) {
            return RET_ERR_NOT_SCANNING;
        }
        handler.removeCallbacks(stopScanTask);
        // The delayed copy is removed first so that the task runs here exactly once and
        // MSG_SCANNING_STOPPED is sent once.
        stopScanTask.run();
        return RET_OK;
    }

    /**
     * Synchronize date and time with current time of the mobile phone.
     *
     * @return RET_OK, RET_ERR_DEVICE_UNAVAILABLE or RET_ERR_BUSY.
     */
    public int syncTime(int connId) {
        DeviceConnection connection = connections.get(connId);
        if (connection == null || connection.connectionState != BluetoothProfile.STATE_CONNECTED) {
            return RET_ERR_DEVICE_UNAVAILABLE;
        }
        // Uses the phone's current clock in milliseconds; the conversion to device bytes is done
        // by Utils.toTimeBytes.
        GregorianCalendar cal = new GregorianCalendar();
        long time = cal.getTimeInMillis();
        if (connection.setTime2(time)) {
            return RET_OK;
        }
        return RET_ERR_BUSY;
    }

    /**
     * Try to continue disconnecting a bluetooth device.
     *
     * @param address Bluetooth device address.
     * @return RET_OK, RET_ERR_DEVICE_UNAVAILABLE or RET_ERR_FAILED.
     */
    public int disconnect(String address) {
        // Matches by the address of each connection's gatt. Entries still connecting have no gatt
        // yet, so they are skipped and can lead to RET_ERR_DEVICE_UNAVAILABLE.
        DeviceConnection c;
        String addr;
        for (int i = 0; i < connections.size(); i++) {
            c = connections.valueAt(i);
            addr = c.gatt == null ? null : c.gatt.getDevice().getAddress();
            if (!TextUtils.isEmpty(addr) && addr.equals(address)) {
                // Connecting and disconnecting states return RET_ERR_FAILED. Unlike
                // disconnect(int), a fully disconnected entry with a gatt still gets a disconnect
                // call.
                if (c.connectionState != BluetoothProfile.STATE_CONNECTED
                        && c.connectionState != BluetoothProfile.STATE_DISCONNECTED) {
                    return RET_ERR_FAILED;
                }
                c.gatt.disconnect();
                return RET_OK;
            }
        }

        return RET_ERR_DEVICE_UNAVAILABLE;
    }

    /**
     * Try to connect or continue connecting a bluetooth device.
     *
     * @param address Bluetooth device address.
     * @return RET_OK, RET_ERR_INVALID_PARA, RET_ERR_DEVICE_UNAVAILABLE or RET_ERR_FAILED.
     */
    public int connect(String address) {
        // Rejects null and empty addresses before the adapter is used.
        if (TextUtils.isEmpty(address)) {
            return RET_ERR_INVALID_PARA;
        }
        DeviceConnection c;
        String addr;
        for (int i = 0; i < connections.size(); i++) {
            c = connections.valueAt(i);
            addr = c.gatt == null ? null : c.gatt.getDevice().getAddress();
            if (!TextUtils.isEmpty(addr) && addr.equals(address)) {
                // An already connected device counts as success without any GATT call.
                if (c.connectionState == BluetoothProfile.STATE_CONNECTED) {
                    return RET_OK;
                }
                boolean success = false;
                if (c.connectionState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (c.gatt != null && c.connectionState == BluetoothProfile.STATE_DISCONNECTED) {
                        success = c.gatt.connect();
                    }
                }
                if (success) {
                    return RET_OK;
                }
                return RET_ERR_FAILED;
            }
        }
        // Make sure the BT device exists.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            return RET_ERR_DEVICE_UNAVAILABLE;
        }
        // Uses the same hash that the scan callback uses as a key, so IDs from MSG_FOUND_DEVICE
        // and from this method agree for one address.
        int connId = address.hashCode();
        DeviceConnection connection = new DeviceConnection(connId);
        connections.put(connId, connection);
        BluetoothGatt gatt = device.connectGatt(context, false, connection);
        if (gatt == null) {
            connections.remove(connId);
            return RET_ERR_FAILED;
        }
        return RET_OK;
    }

    /**
     * Scan bluetooth devices with 30 seconds timeout.
     *
     * @return RET_OK, RET_ERR_BT_NOT_AVAIL, RET_ERR_BT_OFF or RET_ERR_SCANNING.
     */
    public int scan() {
        // 30000 ms, that is, 30 seconds.
        return scan(30000);
    }

    // Stop scan task run when the timer expired. It is also invoked when stopScan() is called.
    public final Runnable stopScanTask = new Runnable() {

        @Override
        public void run() {
            if (scanning && bluetoothAdapter != null) {
                bluetoothAdapter.stopLeScan(scanCallback);
                scanning = false;
                handler.obtainMessage(MSG_SCANNING_STOPPED).sendToTarget();
            }
        }
    };

    // Scan callback
    public final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Devices without a name, or whose name lacks the fixed prefix, are dropped without a
            // message.
            if (device.getName() == null || !device.getName().startsWith("Tallavo")) {
                return;
            }
            // The key is the hash of the address, so a device seen again during the same scan is
            // reported once.
            if (devices.get(device.getAddress().hashCode()) != null) {
                return; // Ignore duplicated results.
            }
            // Add new found device to the list.
            devices.put(device.getAddress().hashCode(), device);
            // arg1 is the connection ID to pass to connect(int), and the object is the address
            // string.
            handler.obtainMessage(MSG_FOUND_DEVICE, device.getAddress().hashCode(), -1, device.getAddress()).sendToTarget();
        }
    };

    /**
     * Progress of one firmware transfer. It is created when the header write is acknowledged and
     * updated only by FirmwareWriteTask.
     */
    public class FirmwareProgress {
        public int offset = 0;
        public short blockIndex = 0;
        public int totalBytes = 0;
        public short totalBlocks = 0;
        /**
         * Tick counter for firmware downloading, incremented on each run of the timer task.
         */
        public int ticks = 0;

        /**
         * blocks is the image length in 4-byte words, and each block carries 16 bytes. Example:
         * 2048 words give totalBytes 8192 and totalBlocks 512, and 512 * 16 = 8192.
         */
        public FirmwareProgress(short blocks) {
            totalBytes = blocks * HAL_FLASH_WORD_SIZE;
            totalBlocks = (short) (blocks / HAL_FLASH_WORD_SIZE);
        }
    }


    /**
     * GATT callback and state of one BLE connection, created by connect().
     */
    public class DeviceConnection extends BluetoothGattCallback {

        /**
         * Key into connections and arg1 of every message this connection sends, except
         * MSG_CHANGE_SPEED_FAILED.
         */
        public final int connId;
        /**
         * Set only when the connected state arrives and reset to null on disconnect or on the
         * failed-connect status; the request helpers refuse to run while it is null.
         */
        public BluetoothGatt gatt;
        public int connectionState = BluetoothProfile.STATE_DISCONNECTED;
        /**
         * True while one read or write is outstanding. It is cleared by the matching callback or
         * by writeTimeoutTask.
         */
        public boolean busy = false;

        /**
         * Bit set of finished init steps. Each bit is set by the callback of its step, and
         * continueInit runs the first step whose bit is clear.
         */
        public int initFlags = 0;
        private static final int CHAMBER_NO_READ = 0x0001;
        private static final int LED_READ = 0x0002;
        private static final int KEY_READ_1 = 0x0004;
        private static final int KEY_READ_2 = 0x0008;
        private static final int KEY_WRITE = 0x0010;
        private static final int INIT_ALARM_LIST = 0x0020;
        /**
         * Not part of the completion mask. It only marks that the zero-byte write of the
         * image-version handshake has been answered with the one-byte write.
         */
        private static final int INIT_OAD_IMAGE_VERSION = 0x1000;

        // Chamber count and LED state.
        public int chamberCount = 7;
        /**
         * Updated from bit 7 of byte 4 of key reads and notifications, and folded into every LED
         * and alarm chamber byte by Utils.encodeChamberFlags.
         */
        public boolean ledOn = true;

        // Key history and pending count
        public List<Liif7KeyData> keyHistory = new ArrayList<Liif7KeyData>();
        /**
         * Records still to fetch from the key history. It is set by the count read and lowered by
         * up to 4 per history read.
         */
        public int pendingKeyCount;

        // Alarm list
        public byte[] alarmBuffer;
        /**
         * Shared by the alarm read path and the alarm write path. Each path resets it before use
         * and treats 3 as done.
         */
        public int alarmPacketCount = 0;
        public List<Liif7AlarmData> alarmList = new ArrayList<Liif7AlarmData>();

        // Flag for initialization complete.
        public boolean initComplete = false;

        // Firmware image information
        public ImageInfo currentImage;
        public ImageInfo pendingImage;
        public FirmwareProgress fwProgress;
        /**
         * Replaced on each transfer start; the FirmwareWriteTask cancels it when fwUpdating is
         * false.
         */
        public Timer fwTimer = null;
        public TimerTask fwTimerTask = null;
        public boolean fwUpdating = false;

        /**
         * Default of 200 ms before a stuck request is abandoned; rescaled by each successful speed
         * write.
         */
        public long writeTimeoutMs = 200L;

        public DeviceConnection(int connId) {
            this.connId = connId;
        }

        /**
         * Run the next pending initialization step and send MSG_INIT_DONE once all steps are done.
         *
         * @param gatt the GATT client of this connection.
         */
        public void continueInit(final BluetoothGatt gatt) {
            // Each step starts one request and returns. The request's callback calls continueInit
            // again, so the steps run one after another without blocking.
            if (initComplete) {
                return; // initialization complete.
            }
            BluetoothGattCharacteristic c;
            // Runs first. If the read cannot start, for example because busy is set, control falls
            // through to the next checks, whose requests fail for the same reason.
            if ((initFlags & INIT_ALARM_LIST) == 0 && readCharacteristic2(gatt.getService(TIME_SERVICE_UUID).getCharacteristic(ALARM_DATA_CHAR_UUID))) {
                return;
            }
            if ((initFlags & CHAMBER_NO_READ) == 0) {
                // Read chamber count.
                readCharacteristic2(this.gatt.getService(DEVICE_INFO_SERVICE_UUID).getCharacteristic(CHAMBER_NO_CHAR_UUID));
                return;
            }
            if ((initFlags & LED_READ) == 0) {
                // Read LED.
                readCharacteristic2(this.gatt.getService(KEY_SERVICE_UUID).getCharacteristic(KEY_CHAR_UUID));
                return;
            }
            if ((initFlags & KEY_READ_1) == 0) {
                // Read key pending count.
                pendingKeyCount = 0;
                keyHistory.clear();
                readCharacteristic2(gatt.getService(TIME_SERVICE_UUID).getCharacteristic(KEY_COUNT_CHAR_UUID));
                return;
            }
            if ((initFlags & KEY_READ_2) == 0) {
                // Read key history.
                readCharacteristic2(gatt.getService(TIME_SERVICE_UUID).getCharacteristic(KEY_HISTORY_CHAR_UUID));
                return;
            }
            // If the reset write cannot start, control reaches the completion check, which fails
            // because KEY_WRITE is still clear.
            if ((initFlags & KEY_WRITE) == 0) {
                // Reset key pending count.
                c = gatt.getService(TIME_SERVICE_UUID).getCharacteristic(KEY_COUNT_CHAR_UUID);
                c.setValue(ZERO_BYTE_VALUE);
                if (writeCharacteristic2(c)) {
                    return;
                }
            }
            // The six bits are distinct, so their sum equals their OR, which is 0x3F. Init is done
            // only when all six are set, and INIT_OAD_IMAGE_VERSION is ignored.
            if ((initFlags & (CHAMBER_NO_READ + LED_READ + KEY_READ_1 + KEY_READ_2 + KEY_WRITE + INIT_ALARM_LIST))
                    == CHAMBER_NO_READ + LED_READ + KEY_READ_1 + KEY_READ_2 + KEY_WRITE + INIT_ALARM_LIST) {
                initComplete = true;
                handler.obtainMessage(MSG_INIT_DONE, connId, -1).sendToTarget();
            }
        }

        /**
         * Without it, a request whose callback never arrives would leave busy set and block every
         * later request on this connection.
         */
        public final Runnable writeTimeoutTask = new Runnable() {
            @Override
            public void run() {
                // Reset the flag to run next read/write action while timeout expired.
                busy = false;
            }
        };

        /**
         * Read a characteristic unless another request is pending.
         *
         * @param c the characteristic to read.
         * @return true if the read was started.
         */
        public boolean readCharacteristic2(BluetoothGattCharacteristic c) {
            // A null gatt means the link is not up, so the request is refused in the same way as
            // when another request is pending.
            if (busy || gatt == null) {
                return false;
            }
            // busy takes the result of the platform call, so a request that fails to start leaves
            // the connection free.
            busy = gatt.readCharacteristic(c);
            if (busy) {// Make sure the busy flag to be cleared while timeout expired.
                // Removing the task before posting keeps exactly one timeout pending, counted from
                // the latest request.
                handler.removeCallbacks(writeTimeoutTask);
                handler.postDelayed(writeTimeoutTask, writeTimeoutMs);
            }
            return busy;
        }

        /**
         * Task to update firmware. It writes the loaded firmware image to the
         * iLiif7 device block by block.
         */
        public class FirmwareWriteTask extends TimerTask {

            /**
             * Runs on the Timer's own thread every 20 ms. Each tick sends at most one block, so
             * 512 blocks take at least about 10 seconds.
             */
            @Override
            public void run() {
                fwProgress.ticks++;
                // A disconnect nulls the field on another thread, so it is read once per tick.
                BluetoothGatt gatt = DeviceConnection.this.gatt;
                // A link lost during the transfer is reported once; the flag is then false, so the
                // same tick falls into the cancel branch below.
                if (fwUpdating && gatt == null) {
                    fwUpdating = false;
                    handler.obtainMessage(MSG_FW_UPDATE_FAILED, connId, -1).sendToTarget();
                }
                if (fwUpdating) {
                    // Once the index reaches totalBlocks, the next tick reports success, and the
                    // tick after that cancels the timer.
                    if (fwProgress.blockIndex < fwProgress.totalBlocks) {
                        fwUpdating = true;
                        // Block index
                        packetBuffer[0] = (byte) (fwProgress.blockIndex & 0xFF);
                        packetBuffer[1] = (byte) (fwProgress.blockIndex >> 8);
                        // offset is always blockIndex * 16, because both advance together only
                        // when a write starts.
                        System.arraycopy(firmwareBuffer, fwProgress.offset, packetBuffer, 2,
                                16);
                        BluetoothGattCharacteristic c = gatt.getService(OAD_SERVICE_UUID).getCharacteristic(OAD_BLOCK_CHAR_UUID);
                        c.setValue(packetBuffer);
                        // Writes directly instead of using writeCharacteristic2, so the busy flag
                        // does not hold back blocks; the write callback still clears busy.
                        if (!gatt.writeCharacteristic(c)) {
                            if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
                                fwUpdating = false;
                                handler.obtainMessage(MSG_FW_UPDATE_FAILED, connId, -1).sendToTarget();
                            }
                            // Otherwise the same block is retried at the next timer tick.
                        } else {
                            // Increase block index and offset for next block.
                            fwProgress.blockIndex++;
                            fwProgress.offset += 16;
                        }
                    } else {
                        // Reached only after every block has been written, that is, after offset
                        // reaches totalBytes.
                        fwUpdating = false;
                        handler.obtainMessage(MSG_FW_UPDATE_SUCCESS, connId, -1).sendToTarget();
                    }
                    // Sent every 20 ticks, about every 400 ms. arg2 holds the bytes sent so far,
                    // for example 1600 after 100 blocks.
                    if (fwProgress.ticks % 20 == 0) {
                        handler.obtainMessage(MSG_FW_UPDATE_PROGRESS, connId, fwProgress.offset).sendToTarget();
                    }
                } else {
                    // Finished, stopped or failed: the timer and its thread end here.
                    fwTimer.cancel();
                }
            }
        }


        /**
         * Write the LED characteristic with the given chamber flags.
         *
         * @param chambers the chamber flags.
         * @return true if the write was started.
         */
        public boolean setLedChambers(final boolean[] chambers) {
            // Expects gatt to be non-null, which callers ensure by checking for STATE_CONNECTED
            // first.
            BluetoothGattCharacteristic c = gatt.getService(TIME_SERVICE_UUID).getCharacteristic(LED_CHAR_UUID);
            c.setValue(new byte[]{Utils.encodeChamberFlags(chambers, ledOn)});
            return writeCharacteristic2(c);
        }

        /**
         * Write the time characteristic.
         *
         * @param timeInMillis the time to set.
         * @return true if the write was started.
         */
        public boolean setTime2(long timeInMillis) {
            BluetoothGattCharacteristic c = gatt.getService(TIME_SERVICE_UUID).getCharacteristic(TIME_CHAR_UUID);
            c.setValue(Utils.toTimeBytes(timeInMillis));
            return writeCharacteristic2(c);
        }

        /**
         * Write a characteristic unless another request is pending.
         *
         * @param c the characteristic to write.
         * @return true if the write was started.
         */
        public boolean writeCharacteristic2(BluetoothGattCharacteristic c) {
            // Same rules as readCharacteristic2: one request at a time, and busy is set only when
            // the platform starts the write.
            if (busy || gatt == null) {
                return false;
            }
            busy = gatt.writeCharacteristic(c);
            if (busy) {// Make sure the busy flag to be cleared while timeout expired.
                handler.removeCallbacks(writeTimeoutTask);
                handler.postDelayed(writeTimeoutTask, writeTimeoutMs);
            }
            return busy;
        }

        /**
         * Write a descriptor unless another request is pending.
         *
         * @param d the descriptor to write.
         * @return true if the write was started.
         */
        public boolean writeDescriptor2(final BluetoothGattDescriptor d) {
            // Used for the notification descriptors; it follows the same busy and timeout rules as
            // the other request helpers.
            if (busy || gatt == null) {
                return false;
            }
            busy = gatt.writeDescriptor(d);
            if (busy) {// Make sure the busy flag to be cleared while timeout expired.
                handler.removeCallbacks(writeTimeoutTask);
                handler.postDelayed(writeTimeoutTask, writeTimeoutMs);
            }
            return busy;
        }

        /**
         * Notifications do not take part in the busy protocol, so this method neither clears busy
         * nor calls continueInit.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Key press, battery level and image info notifications.
            UUID uuid = characteristic.getUuid();
            if (uuid.equals(KEY_CHAR_UUID)) {
                byte[] value = characteristic.getValue();
                if (value == null || value.length < 5) {
                    return;
                }
                // The unsigned shift of the sign-extended byte still leaves bit 7 in the lowest
                // bit: 0x80 gives true, 0x7F gives false.
                ledOn = (value[4] >>> 7 & 0x01) > 0;
                Liif7KeyData d = Utils.parseKeyData(value, chamberCount);
                handler.obtainMessage(MSG_KEY, connId, -1, d).sendToTarget();
            } else if (uuid.equals(BATTERY_LEVEL_CHAR_UUID)) {
                // The first byte is read as unsigned, so values from 0 to 255 reach arg2 as they
                // are.
                int batteryPercent = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                handler.obtainMessage(MSG_BATTERY, connId, batteryPercent).sendToTarget();
            } else if (uuid.equals(OAD_IMAGE_CHAR_UUID)) {
                // Read image UID, version & length
                byte[] v = characteristic.getValue();
                if (v == null || v.length < 8) {
                    return;
                }
                // A new object is created for each notification, so messages sent earlier keep
                // their own values.
                currentImage = new ImageInfo();
                currentImage.ver = Utils.toShort(v[1], v[0]);
                // The low bit of the version picks the type: 0x0007 gives 'B', and 0x0006 gives
                // 'A'.
                currentImage.imgType = (currentImage.ver & 0x0001) == 1 ? 'B' : 'A';
                currentImage.len = Utils.toShort(v[3], v[2]);
                System.arraycopy(v, 4, currentImage.uid, 0, 4);
                handler.obtainMessage(MSG_FW_VERSION, connId, -1, currentImage).sendToTarget();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Reads are matched by characteristic UUID; a UUID with no branch here only clears
            // busy.
            UUID uuid = characteristic.getUuid();
            // Cleared before the dispatch so that the continueInit calls below can start the next
            // request.
            busy = false;
            handler.removeCallbacks(writeTimeoutTask);
            if (uuid.equals(TIME_CHAR_UUID)) {
                // Read date and time to synchronize the device.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    byte[] data = characteristic.getValue();
                    long time = Utils.timeFromBytes(data);
                    handler.obtainMessage(MSG_TIME, connId, -1, Long.valueOf(time)).sendToTarget();
                }
                this.continueInit(gatt);
            } else if (uuid.equals(ALARM_DATA_CHAR_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Read alarm settings.
                    byte[] data = characteristic.getValue();
                    byte[] entry;
                    Liif7AlarmData alarmData;
                    Liif7KeyData keyData;
                    // One read returns up to three 6-byte slots: 18 bytes give three entries and
                    // 12 bytes give two. A partial slot is padded with zeros by copyOfRange.
                    for (int i = 0; data != null && i < 3 && i * 6 < data.length; i++) {
                        // Read alarm time and chamber data.
                        entry = Arrays.copyOfRange(data, i * 6, i * 6 + 6);
                        // Bytes 0 to 4 of the slot are parsed like a key record; byte 5 is the
                        // repeat value.
                        keyData = Utils.parseKeyData(Arrays.copyOfRange(entry, 0, 5), chamberCount);
                        // Skip empty data without any chamber opened.
                        boolean allClose = true;
                        for (boolean b : keyData.chamberStatus) {
                            if (b) {
                                allClose = false;
                                break;
                            }
                        }
                        // A slot whose chamber statuses are all false is treated as empty and not
                        // added.
                        if (!allClose) {
                            alarmData = new Liif7AlarmData(keyData, entry[5]); // entry[5] is repeat data.
                            alarmList.add(alarmData);
                        }
                    }
                    // Only successful reads count, so a failed read leaves the count unchanged and
                    // continueInit reads the same characteristic again.
                    alarmPacketCount++;
                }
                // After the third successful read the list is sent as a copy, so later clears do
                // not change the delivered list.
                if (alarmPacketCount >= 3) {
                    handler.obtainMessage(MSG_ALARM_DATA, connId, -1, new ArrayList<Liif7AlarmData>(alarmList)).sendToTarget();
                    initFlags |= INIT_ALARM_LIST;
                }
                this.continueInit(gatt);
            } else if (uuid.equals(KEY_COUNT_CHAR_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Read as an unsigned byte, from 0 to 255.
                    pendingKeyCount = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    // Pending count is read.
                    initFlags |= KEY_READ_1;
                    // With no pending keys, the history read and the count reset are both marked
                    // done, so init jumps to the completion check.
                    if (pendingKeyCount <= 0) {
                        // No key history: skip reading the history and resetting the count.
                        initFlags |= KEY_READ_2 + KEY_WRITE;
                    }
                }
                this.continueInit(gatt);
            } else if (uuid.equals(KEY_HISTORY_CHAR_UUID)) {
                // Read key-press history after pending count is done.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    byte[] data = characteristic.getValue();
                    Liif7KeyData keyData;
                    // At most four 5-byte records are taken per read. Example: pending 6 parses 4
                    // and leaves 2, and the next read parses 2 and leaves 0.
                    int n = Math.min(pendingKeyCount, 4);
                    for (int i = 0; data != null && i < n && i * 5 < data.length; i++) {
                        // Parse one 5-byte key record.
                        keyData = Utils.parseKeyData(Arrays.copyOfRange(data, i * 5, i * 5 + 5), chamberCount);
                        keyHistory.add(keyData);
                    }
                    pendingKeyCount -= n;
                }

                // While records remain, KEY_READ_2 stays clear and continueInit reads the history
                // again. A failed read leaves the count as it was, so the same step is repeated.
                if (pendingKeyCount <= 0) {
                    handler.obtainMessage(MSG_HISTORY_DATA, connId, -1, new ArrayList<Liif7KeyData>(keyHistory)).sendToTarget();
                    initFlags |= KEY_READ_2;
                }
                this.continueInit(gatt);
            } else if (uuid.equals(NAME_CHAR_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    byte[] buf = characteristic.getValue();
                    // Built with the platform default charset; an empty value or one starting with
                    // a zero byte is sent as null.
                    String name = buf == null || buf.length <= 0 || buf[0] == 0 ? null : new String(buf);
                    handler.obtainMessage(MSG_NAME, connId, -1, name).sendToTarget();
                }
                this.continueInit(gatt);
            } else if (uuid.equals(SOFTWARE_VERSION_CHAR_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    String version = characteristic.getStringValue(0);
                    handler.obtainMessage(MSG_VERSION, connId, -1, version).sendToTarget();
                }
                this.continueInit(gatt);
            } else if (uuid.equals(CHAMBER_NO_CHAR_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Parses the string starting at offset 8 as a decimal number; a non-numeric
                    // value throws NumberFormatException here.
                    chamberCount = Integer.valueOf(characteristic.getStringValue(8));
                    handler.obtainMessage(MSG_CHAMBER_NO, connId, chamberCount).sendToTarget();
                    initFlags |= CHAMBER_NO_READ;
                }
                this.continueInit(gatt);
            } else if (uuid.equals(ACCOUNT_CHAR_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    byte[] buf = characteristic.getValue();
                    String account = buf == null || buf.length <= 0 || buf[0] == 0 ? null : new String(buf);
                    handler.obtainMessage(MSG_ACCOUNT, connId, -1, account).sendToTarget();
                }
                this.continueInit(gatt);
            } else if (uuid.equals(BATTERY_LEVEL_CHAR_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    int batteryPercent = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    handler.obtainMessage(MSG_BATTERY, connId, batteryPercent).sendToTarget();
                }
                this.continueInit(gatt);
            } else if (uuid.equals(SPEED_READ_CHAR_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    byte[] buf = characteristic.getValue();
                    // Same rules as the name: null for an empty value or a leading zero byte,
                    // otherwise the whole buffer as a String.
                    String name = buf == null || buf.length <= 0 || buf[0] == 0 ? null : new String(buf);
                    handler.obtainMessage(MSG_SPEED, connId, -1, name).sendToTarget();
                }
                this.continueInit(gatt);
            } else if (uuid.equals(KEY_CHAR_UUID)) {
                // Get LED on/off status.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    byte[] value = characteristic.getValue();
                    // A value shorter than 5 bytes leaves ledOn as it was, yet the step still
                    // counts as done.
                    if (value != null && value.length > 4) {
                        ledOn = (value[4] >>> 7 & 0x01) > 0;
                    }
                    // arg2 is 1 for on and 0 for off.
                    handler.obtainMessage(MSG_LED_SWITCH, connId, ledOn?1:0).sendToTarget();
                    initFlags |= LED_READ;
                }
                this.continueInit(gatt);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Writes are matched by UUID. The code below chains multi-step transfers and sends the
            // result messages.
            UUID uuid = characteristic.getUuid();
            busy = false;
            handler.removeCallbacks(writeTimeoutTask);
            // Success and failure go to separate branches, each keyed by characteristic.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (uuid.equals(TIME_CHAR_UUID)) {
                    // The date and time have been synchronized.
                    handler.obtainMessage(MSG_TIME_SYNCED, connId, -1).sendToTarget();
                } else if (uuid.equals(KEY_COUNT_CHAR_UUID)) {
                    // Key count reset step of the initialization is done.
                    this.initFlags |= KEY_WRITE;
                } else if (uuid.equals(SPEED_WRITE_CHAR_UUID)) {
                    // The object is the written byte array as returned by getValue.
                    handler.obtainMessage(MSG_SPEED_CHANGED, connId, -1, characteristic.getValue()).sendToTarget();
                    byte[] data = characteristic.getValue();
                    // Scale the request timeout with the new speed setting.
                    writeTimeoutMs = Utils.toShort(data[7], data[6]) * 4000 / 3200;
                } else if (uuid.equals(ALARM_DATA_CHAR_UUID)) {
                    // The count started at zero in setAlarm, so it reaches 1 and then 2 here while
                    // packets remain.
                    alarmPacketCount++;
                    if (alarmPacketCount < 3) {
                        // Alarm packet write continue with the next 18-byte packet.
                        characteristic
                                .setValue(Arrays.copyOfRange(alarmBuffer, alarmPacketCount * 18, (alarmPacketCount + 1) * 18));
                        this.writeCharacteristic2(characteristic);
                    } else {
                        // Released after the third acknowledgement; MSG_ALARM_SET is sent only at
                        // this point.
                        alarmBuffer = null;
                        handler.obtainMessage(MSG_ALARM_SET, connId, -1).sendToTarget();
                    }
                } else if (uuid.equals(OAD_IMAGE_CHAR_UUID)) {
                    // The header from fwUpdate has been acknowledged, and fwUpdating is still
                    // true, so the block transfer starts.
                    if (fwUpdating) {
                        // Start the timer that sends the firmware blocks.
                        fwProgress = new FirmwareProgress(pendingImage.len);
                        fwTimer = null;
                        fwTimer = new Timer();
                        fwTimerTask = new FirmwareWriteTask();
                        // First run at once, then every 20 ms at a fixed rate.
                        fwTimer.scheduleAtFixedRate(fwTimerTask, 0, 20);
                        // Returns early so continueInit does not start another GATT request while
                        // blocks are streaming.
                        return;
                    } else {
                        // First acknowledgement of the handshake: the zero-byte write was
                        // answered, so ONE_BYTE_VALUE is written next. The second acknowledgement
                        // finds the bit set and falls through.
                        if ((initFlags & INIT_OAD_IMAGE_VERSION) == 0) {
                            initFlags |= INIT_OAD_IMAGE_VERSION;
                            characteristic.setValue(ONE_BYTE_VALUE);
                            this.writeCharacteristic2(characteristic);
                            return;
                        }
                    }
                } else if (uuid.equals(OAD_BLOCK_CHAR_UUID)) {
                    // The next block is sent by the firmware write task.
                } else if (uuid.equals(LED_CHAR_UUID)) {
                    // The object is the first written byte, boxed as a Byte.
                    handler.obtainMessage(MSG_LED_SET, connId, -1, characteristic.getValue()[0]).sendToTarget();
                }
            } else {
                if (uuid.equals(TIME_CHAR_UUID)) {
                    handler.obtainMessage(MSG_SYNC_TIME_FAILED, connId, -1).sendToTarget();
                } else if (uuid.equals(KEY_COUNT_CHAR_UUID)) {
                    // A failed key count reset is not reported.
                } else if (uuid.equals(SPEED_WRITE_CHAR_UUID)) {
                    // Here the connection ID travels as the message object, not in arg1.
                    handler.obtainMessage(MSG_CHANGE_SPEED_FAILED, connId).sendToTarget();
                } else if (uuid.equals(ALARM_DATA_CHAR_UUID)) {
                    handler.obtainMessage(MSG_SET_ALARM_FAILED, connId, -1).sendToTarget();
                } else if (uuid.equals(OAD_IMAGE_CHAR_UUID)) {
                    // A rejected header write ends the update before the timer is ever created.
                    fwUpdating = false;
                    handler.obtainMessage(MSG_FW_UPDATE_FAILED, connId, -1).sendToTarget();
                } else if (uuid.equals(OAD_BLOCK_CHAR_UUID)) {
                    // Clearing the flag makes the timer task cancel itself on its next tick.
                    fwUpdating = false;
                    handler.obtainMessage(MSG_FW_UPDATE_FAILED, connId, -1).sendToTarget();
                }
            }
            // Reached after every write except the early returns above, so the init chain goes on
            // after user writes too.
            this.continueInit(gatt);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Stored before any branch, so the intermediate connecting and disconnecting states
            // are recorded as well.
            connectionState = newState;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // On this status code the connection is dropped instead of being used, and a
                // connect call for this ID starts a new entry.
                if (status == 0x101) {
                    handler.obtainMessage(MSG_DEVICE_CONNECT_FAILED, connId, status, gatt.getDevice().getAddress()).sendToTarget();
                    gatt.close();
                    this.gatt = null;
                    connections.remove(connId);
                    return;
                }
                // Proceed to get services
                currentImage = null;
                this.gatt = gatt;
                // The init chain starts from onServicesDiscovered, not here, because the
                // characteristics are not known yet.
                gatt.discoverServices();
                handler.obtainMessage(MSG_DEVICE_CONNECTED, connId, -1, gatt.getDevice().getAddress()).sendToTarget();
                alarmList.clear();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // arg2 carries the GATT status. Closing the gatt and removing the entry means a
                // later connect(int) creates a new DeviceConnection.
                handler.obtainMessage(MSG_DEVICE_DISCONNECTED, connId, status).sendToTarget();
                gatt.close();
                this.gatt = null;
                connections.remove(connId);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // No descriptor reads are issued in this class, but a reply still clears busy and its
            // timeout.
            busy = false;
            handler.removeCallbacks(writeTimeoutTask);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Every descriptor written here belongs to a characteristic, which decides whether the
            // handshake goes on.
            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            UUID uuid = characteristic.getUuid();
            busy = false;
            handler.removeCallbacks(writeTimeoutTask);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (uuid.equals(OAD_IMAGE_CHAR_UUID)) {
                    // Notification on the image characteristic is enabled; write 0 to it.
                    characteristic.setValue(ZERO_BYTE_VALUE);
                    writeCharacteristic2(characteristic);
                    // Continued at onCharacteristicWrite().
                    return;
                }
            }
            // A failed image descriptor write ends here, and so does any battery or key descriptor
            // write.
            this.continueInit(gatt);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Services refreshed: restart the initialization steps.
                initFlags = 0;
                this.continueInit(gatt);
            }
        }

    }
}
