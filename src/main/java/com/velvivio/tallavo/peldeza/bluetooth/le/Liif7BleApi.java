/*
 * Scans for BLE devices that advertise one service UUID, opens one GATT connection per device, and
 * offers device reads and writes as calls that return an int code at once. Every result arrives
 * later as a Message posted to the Handler passed to the constructor. Each connection is a
 * GattSession, which is also its own BluetoothGattCallback and keeps at most one GATT request
 * outstanding through its busy flag. After MSG_DISCOVERED_SERVICED the caller runs initDevice, and
 * each completion callback then calls runInitStep to issue the next unfinished read or write until
 * MSG_INIT_DONE. Firmware updates send a header to the identify characteristic, then a Timer
 * streams 16-byte blocks from a shared buffer.
 */
package com.velvivio.tallavo.peldeza.bluetooth.le;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.velvivio.tallavo.model.connect.TallavoBLE;

import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class Liif7BleApi {
    public static final String VERSION = "0.5";

    /**
     * Message.what codes posted to the constructor's Handler. Most per-device messages carry the
     * session id in arg1, and payloads such as devices, strings, byte arrays or lists travel in
     * obj; a few, such as battery level and chamber count, use arg2 instead.
     */
    public static final int MSG_BT_NOT_AVAILABLE = 11;
    public static final int MSG_BT_NOT_ENABLED = 12;
    public static final int MSG_FOUND_DEVICE = 13;
    public static final int MSG_SCANNING_STOPPED = 14;
    public static final int MSG_DEVICE_CONNECTED = 21;
    public static final int MSG_DEVICE_CONNECT_FAILED = 22;
    public static final int MSG_DEVICE_DISCONNECTED = 23;
    public static final int MSG_INIT_DONE = 26;
    public static final int MSG_DISCOVERED_SERVICED = 27;
    public static final int MSG_HW_VERSION = 31;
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
    public static final int MSG_SET_NAME = 54;
    public static final int MSG_SET_NAME_FAILED = 55;
    public static final int MSG_DEVICE_RESET = 56;
    public static final int MSG_OAD_IMAGE_IDENTIFY = 57;

    /**
     * Return codes of the public calls. RET_OK only means a request was handed to the Bluetooth
     * stack or a wanted state already held. RET_ERR_BUSY is also returned for other refusals, such
     * as a characteristic the device does not expose.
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

    /**
     * MAX_CHAMBER_NO is the starting chamberCount and sizes the LED sweep (7 * 2 + 1 = 15 writes).
     * MAX_ALARM_NO * 6 = 54 bytes is the alarm buffer, which is sent as three 18-byte writes.
     */
    public static final int MAX_CHAMBER_NO = 7;
    public static final int MAX_ALARM_NO = 9;
    public static final int MAX_NAME_LENGTH = 20;
    public static final int HAL_FLASH_WORD_SIZE = 4;

    /**
     * Eight-byte values for the speed characteristic. During init the 4-second value is written,
     * and its bytes 6 and 7 then set ioTimeoutMs in onCharacteristicWrite.
     */
    public static final byte[] SPEED_VALUE_1_SEC = new byte[]{0x20, 0x03, 0x20, 0x03, 0x00, 0x00, 0x20, 0x03};
    public static final byte[] SPEED_VALUE_2_SEC = new byte[]{0x40, 0x06, 0x40, 0x06, 0x00, 0x00, 0x40, 0x06};
    public static final byte[] SPEED_VALUE_3_SEC = new byte[]{0x60, 0x09, 0x60, 0x09, 0x00, 0x00, 0x60, 0x09};
    public static final byte[] SPEED_VALUE_4_SEC = new byte[]{0x7F, 0x0C, 0x7F, 0x0C, 0x00, 0x00, 0x7F, 0x0C};
    public static final byte[] SPEED_VALUE_OAD = new byte[]{0x0A, 0x00, 0x0A, 0x00, 0x00, 0x00, 0x0A, 0x00};

    public static final GregorianCalendar MIN_DATE = Utils.BASE_DATE;

    public Context context;

    /**
     * Devices seen in the current scan, keyed by address.hashCode(). Both connect overloads use
     * the same hash as the session id, so a key from MSG_FOUND_DEVICE can be passed straight to
     * connect(int).
     */
    public SparseArray<BluetoothDevice> foundDevices = new SparseArray<BluetoothDevice>();

    public BluetoothAdapter bluetoothAdapter;
    public BluetoothLeScanner leScanner;

    /**
     * Open sessions keyed by session id. A session is added before connectGatt is called. It is
     * removed on disconnect, on a failed connect, on an empty service discovery, or by
     * disconnectandclose.
     */
    public SparseArray<Liif7BleApi.GattSession> sessions = new SparseArray<Liif7BleApi.GattSession>();
    /**
     * True from startScan until the timeout task or stopScan ends the scan; it makes a second scan
     * call return RET_ERR_SCANNING.
     */
    public boolean scanning = false;
    /**
     * Receives every MSG_* and also runs the scan timeout and each session's busyReset, so those
     * run on this Handler's thread; the OAD tick task runs on its own Timer thread.
     */
    public final Handler handler;
    /**
     * Firmware and block buffers belong to the API object, so all sessions share them, and only
     * one update can use them at a time. The firmware buffer holds HAL_FLASH_WORD_SIZE * 64 * 1024
     * = 262144 bytes.
     */
    public final byte[] firmwareBuffer = new byte[HAL_FLASH_WORD_SIZE * 64 * 1024]; // firmware image buffer
    public final byte[] blockBuffer = new byte[2+16]; // 2 bytes block number (LSB first) plus 16 data bytes

    /**
     * Advertised service used only as the scan filter; connected devices are reached through the
     * service and characteristic pairs below.
     */
    public static final UUID SCAN_SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID MAIN_SERVICE_UUID = UUID.fromString("f000aa90-0451-4000-b000-000000000000");
    public static final UUID TIME_CHAR_UUID = UUID.fromString("f000aa91-0451-4000-b000-000000000000");
    public static final UUID ALARM_CHAR_UUID = UUID.fromString("f000aa92-0451-4000-b000-000000000000");
    public static final UUID LED_CHAR_UUID = UUID.fromString("f000aa93-0451-4000-b000-000000000000");
    public static final UUID HISTORY_CHAR_UUID = UUID.fromString("f000aa94-0451-4000-b000-000000000000");
    public static final UUID RECORD_COUNT_CHAR_UUID = UUID.fromString("f000aa95-0451-4000-b000-000000000000");
    public static final UUID DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID NAME_CHAR_UUID = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    public static final UUID FW_VERSION_CHAR_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID HW_VERSION_CHAR_UUID = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    public static final UUID SW_VERSION_CHAR_UUID = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    public static final UUID ACCOUNT_CHAR_UUID = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    public static final UUID SPEED_SERVICE_UUID = UUID.fromString("f000ccc0-0451-4000-b000-000000000000");
    public static final UUID SPEED_CHAR_UUID = UUID.fromString("f000ccc1-0451-4000-b000-000000000000");
    public static final UUID SPEED_SET_CHAR_UUID = UUID.fromString("f000ccc2-0451-4000-b000-000000000000");
    public static final UUID OAD_SERVICE_UUID = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    public static final UUID OAD_IDENTIFY_CHAR_UUID = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    public static final UUID OAD_BLOCK_CHAR_UUID = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
    public static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL_CHAR_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final UUID KEY_SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID KEY_CHAR_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID RESET_CHAR_UUID = UUID.fromString("f000aa96-0451-4000-b000-000000000000");

    /**
     * ZERO_VALUE (one zero byte) and START_OAD_VALUE are the two values written to the identify
     * characteristic during getImageVersion, in that order.
     */
    public static final byte[] ZERO_VALUE = new byte[1];
    public static final byte[] START_OAD_VALUE = new byte[]{0x01};

    static {
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
    }

    /**
     * Stops the scan only while Bluetooth is still on. If the adapter was turned off meanwhile,
     * nothing happens and scanning stays true. scan posts this task with its timeout, and stopScan
     * runs it directly.
     */
    public final Runnable scanTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (getBluetoothState() == RET_OK) {
                if (scanning && bluetoothAdapter != null) {
                    leScanner.stopScan(scanCallback);

                    scanning = false;
                    handler.obtainMessage(MSG_SCANNING_STOPPED).sendToTarget();
                }
            }
        }
    };

    /**
     * Each result overwrites any earlier entry for the same address hash and posts
     * MSG_FOUND_DEVICE with that hash in arg1 and the device in obj, so one device can be reported
     * many times in one scan. Batch results and scan failures post nothing.
     */
    public final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            result.getScanRecord().getBytes();

            BluetoothDevice device = result.getDevice();

            foundDevices.put(device.getAddress().hashCode(), device);

            handler.obtainMessage(MSG_FOUND_DEVICE, device.getAddress().hashCode(), -1, device).sendToTarget();
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

    };

    /**
     * Looks up the default adapter once. With no adapter, leScanner stays null and scan returns
     * RET_ERR_FAILED. The availability messages are only posted, so later calls still check
     * getBluetoothState themselves.
     */
    public Liif7BleApi(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;

        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.leScanner = bluetoothAdapter == null ? null : bluetoothAdapter.getBluetoothLeScanner();

        if (bluetoothAdapter == null) {
            handler.obtainMessage(MSG_BT_NOT_AVAILABLE).sendToTarget();
        } else {
            if (!bluetoothAdapter.isEnabled()) {
                handler.obtainMessage(MSG_BT_NOT_ENABLED).sendToTarget();
            }
        }
    }

    /**
     * Reads only the image information, passing null where fwUpdate passes firmwareBuffer, so the
     * shared buffer is left as it was.
     */
    public static ImageInfo getImageFileInfo(InputStream in) {
        return Utils.readImageInfo(in, null);
    }

    public final int getBluetoothState() {
        if (bluetoothAdapter == null) {
            return RET_ERR_BT_NOT_AVAIL;
        }

        if (!bluetoothAdapter.isEnabled()) {
            return RET_ERR_BT_OFF;
        }

        return RET_OK;
    }

    /**
     * Returns RET_OK when the device is already connected, when a pending session with the same
     * key exists, or when connectGatt returned a handle. The real outcome arrives later as
     * MSG_DEVICE_CONNECTED or MSG_DEVICE_CONNECT_FAILED.
     */
    public int connect(String macStr) {
        if (TextUtils.isEmpty(macStr)) {
            return RET_ERR_INVALID_PARA;
        }

        BluetoothDevice device;
        GattSession session;

        // getAddress returns null while gatt is unset, which is the case until the first
        // connected callback. A pending first attempt is therefore not found here, but by its
        // key below, and a second call then leaves it to finish.
        for (int i = 0; i < sessions.size(); i++) {
            session = sessions.valueAt(i);
            String sessionMac = session.getAddress();

            if (!TextUtils.isEmpty(sessionMac) && sessionMac.equals(macStr)) {
                // A matched session that is not connected is reconnected only from the
                // disconnected state; connecting or disconnecting sessions make the call return
                // RET_ERR_FAILED.
                if (session.state == BluetoothProfile.STATE_CONNECTED) {
                    return RET_OK;
                } else {
                    boolean ret = false;

                    if (session.state == BluetoothProfile.STATE_DISCONNECTED) {
                        ret = session.gatt != null && session.state == BluetoothProfile.STATE_DISCONNECTED && session.gatt.connect();
                    }

                    if (ret) {
                        return RET_OK;
                    } else {
                        return RET_ERR_FAILED;
                    }
                }
            }
        }

        // getRemoteDevice throws IllegalArgumentException for a malformed address, so an address
        // that is not empty but is invalid surfaces as an exception, not as
        // RET_ERR_DEVICE_UNAVAILABLE.
        device = bluetoothAdapter.getRemoteDevice(macStr);
        if (device == null) {
            return RET_ERR_DEVICE_UNAVAILABLE;
        }

        // The string hash makes this session reachable from the int overloads and matches the scan
        // key for the same address string, so one address always maps to one id.
        int sessionId = macStr.hashCode();

        if (sessions.get(sessionId) != null) {
            return RET_OK;
        }

        // Registering the session before connectGatt lets a repeated call find it by key while the
        // first attempt is still pending. With autoConnect false the stack makes a direct
        // connection attempt, and from M onward the LE transport is forced.
        session = new GattSession(sessionId);
        sessions.put(sessionId, session);
        BluetoothGatt gatt;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gatt = device.connectGatt(context, false, session, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(context, false, session);
        }

        // A null handle means no callback will ever arrive to clean up, so the session is dropped
        // here.
        if (gatt == null) {
            sessions.remove(sessionId);
            return RET_ERR_FAILED;
        }

        return RET_OK;
    }

    /**
     * Only asks the stack to disconnect. The session is closed and removed later, when
     * onConnectionStateChange reports the disconnect. A session whose handle is not yet stored has
     * no address and gives RET_ERR_DEVICE_UNAVAILABLE.
     */
    public int disconnect(String macStr) {
        GattSession session;

        for (int i = 0; i < sessions.size(); i++) {
            session = sessions.valueAt(i);

            String sessionMac = session.getAddress();

            if (!TextUtils.isEmpty(sessionMac) && sessionMac.equals(macStr)) {
                if (session.state == BluetoothProfile.STATE_CONNECTED || session.state == BluetoothProfile.STATE_DISCONNECTED) {
                    session.gatt.disconnect();

                    return RET_OK;
                } else {
                    return RET_ERR_FAILED;
                }
            }
        }

        return RET_ERR_DEVICE_UNAVAILABLE;
    }

    /**
     * Closes the GATT handle at once and removes the session here, without waiting for a
     * disconnect callback. The next connect for this address builds a new session.
     */
    public int disconnectandclose(String macStr){
        GattSession session;

        for (int i = 0; i < sessions.size(); i++) {
            session = sessions.valueAt(i);

            String sessionMac = session.getAddress();

            if (!TextUtils.isEmpty(sessionMac) && sessionMac.equals(macStr)) {
                if (session.state == BluetoothProfile.STATE_CONNECTED || session.state == BluetoothProfile.STATE_DISCONNECTED) {
                    session.gatt.close();
                    session.gatt = null;

                    sessions.remove(session.sessionId);
                    return RET_OK;
                } else {
                    return RET_ERR_FAILED;
                }
            }
        }

        return RET_ERR_DEVICE_UNAVAILABLE;
    }

    /**
     * An existing session returns RET_OK whatever its state, and reconnects only when it is
     * disconnected and still has a handle. Otherwise the device must come from foundDevices of the
     * current scan, because scan clears that map.
     */
    public int connect(int sessionId) {
        GattSession session = sessions.get(sessionId);

        if (session != null) {
            if (session.gatt != null && session.state == BluetoothProfile.STATE_DISCONNECTED) {
                session.gatt.connect();
            }

            return RET_OK;
        }

        BluetoothDevice device = foundDevices.get(sessionId);

        if (device == null) {
            return RET_ERR_DEVICE_UNAVAILABLE;
        }

        session = new GattSession(sessionId);
        sessions.put(sessionId, session);
        BluetoothGatt gatt;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gatt = device.connectGatt(context, false, session, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(context, false, session);
        }

        if (gatt == null) {
            sessions.remove(sessionId);
            return RET_ERR_FAILED;
        }

        return RET_OK;
    }

    /**
     * Unlike the address form, this refuses any session that is not connected, including a
     * disconnected one.
     */
    public int disconnect(int sessionId) {
        GattSession session = sessions.get(sessionId);

        if (session == null) {
            return RET_ERR_DEVICE_UNAVAILABLE;
        }

        if (session.state != BluetoothProfile.STATE_CONNECTED) {
            return RET_ERR_FAILED;
        }

        session.gatt.disconnect();

        return RET_OK;
    }

    /**
     * Same close-and-remove as the address form, but only for a connected session.
     */
    public int disconnectandclose(int sessionId){
        GattSession session = sessions.get(sessionId);

        if (session == null) {
            return RET_ERR_DEVICE_UNAVAILABLE;
        }

        if (session.state != BluetoothProfile.STATE_CONNECTED) {
            return RET_ERR_FAILED;
        }

        session.gatt.close();
        session.gatt = null;

        sessions.remove(session.sessionId);

        return RET_OK;
    }

    /**
     * Restricts results to advertisers of SCAN_SERVICE_UUID with default settings, and clears
     * earlier results first, so keys from a previous scan no longer resolve in connect(int). A
     * timeout of 0 or less scans until stopScan; a positive one replaces any pending timeout.
     */
    public int scan(long timeout) {
        if (leScanner == null) {
            return RET_ERR_FAILED;
        }

        int ret = getBluetoothState();

        if (ret != RET_OK) {
            return ret;
        }

        if (scanning) {
            return RET_ERR_SCANNING;
        }

        foundDevices.clear();

        List<ScanFilter> filters = new ArrayList<ScanFilter>();
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SCAN_SERVICE_UUID)).build();

        filters.add(filter);

        ScanSettings settings = new ScanSettings.Builder().build();

        leScanner.startScan(filters, settings, scanCallback);
        scanning = true;

        if (timeout > 0) {
            handler.removeCallbacks(scanTimeoutTask);
            handler.postDelayed(scanTimeoutTask, timeout);
        }

        return RET_OK;
    }

    /**
     * Scans for 20 * 1000 = 20000 ms.
     */
    public int scan() {
        return scan(20 * 1000);
    }

    /**
     * Cancels the pending timeout and runs the stop task on the caller's thread, so
     * MSG_SCANNING_STOPPED is posted before this returns RET_OK.
     */
    public int stopScan() {
        if (!scanning) {
            return RET_ERR_NOT_SCANNING;
        }

        handler.removeCallbacks(scanTimeoutTask);
        scanTimeoutTask.run();

        return RET_OK;
    }

    /**
     * Returns the live map itself, so a later scan or close() empties what the caller holds.
     */
    public SparseArray<BluetoothDevice> getFoundDevice() {
        return foundDevices;
    }

    /**
     * Returns BluetoothProfile.STATE_CONNECTED for a connected session and
     * RET_ERR_DEVICE_UNAVAILABLE otherwise, so callers compare the result with STATE_CONNECTED,
     * not with RET_OK.
     */
    public int getStatus(int sessionId) {
        GattSession session = sessions.get(sessionId);
        if (session == null || session.state != BluetoothProfile.STATE_CONNECTED) {
            return RET_ERR_DEVICE_UNAVAILABLE;
        }

        return session.state;
    }

    /**
     * Restarts the init sequence from its first step by clearing initDone and every flag. It uses
     * the discovered services, so call it after MSG_DISCOVERED_SERVICED. If the first request is
     * refused while busy, no callback follows and the sequence does not advance.
     */
    public void initDevice(int sessionId) {
        GattSession session = sessions.get(sessionId);
        if (session != null) {
            if (session.state == BluetoothProfile.STATE_CONNECTED) {
                if (session.gatt != null) {
                    session.initDone = false;
                    session.initFlags = 0;

                    session.runInitStep(session.gatt);
                }
            }
        }
    }

    /**
     * Writes the phone's current time. MSG_TIME_SYNCED or MSG_SYNC_TIME_FAILED follows, and a
     * successful write also sets the time-sync init bit.
     */
    public int syncTime(int sessionId) {
        GattSession session = sessions.get(sessionId);
        if (session != null) {
            if (session.state == BluetoothProfile.STATE_CONNECTED) {
                long currentTime = new GregorianCalendar().getTimeInMillis();

                return session.writeTime(currentTime) ? RET_OK : RET_ERR_BUSY;
            }
        }

        return RET_ERR_DEVICE_UNAVAILABLE;
    }

    /**
     * Asks every session to disconnect but clears the map at once without closing the handles. The
     * state callbacks that follow find no entry to remove.
     */
    public int close() {

        for (int i = 0; i < sessions.size(); i++) {
            GattSession session = sessions.valueAt(i);

            if (session != null && session.gatt != null) {
                session.gatt.disconnect();
            }
        }

        sessions.clear();
        foundDevices.clear();

        return RET_OK;
    }

    /**
     * Answers from the cached remoteImage when one exists. Otherwise it enables notification on
     * the identify characteristic. onDescriptorWrite and onCharacteristicWrite carry the exchange
     * on until the device notifies its image header, which onCharacteristicChanged posts as
     * MSG_OAD_IMAGE_IDENTIFY.
     */
    public int getImageVersion(int sessionId) {
        GattSession session = sessions.get(sessionId);

        if (session != null) {
            if (session.state == BluetoothProfile.STATE_CONNECTED) {
                boolean ret = false;

                if (session.gatt != null) {
                    if (session.remoteImage != null) {
                        handler.obtainMessage(MSG_OAD_IMAGE_IDENTIFY, session.sessionId, -1, session.remoteImage).sendToTarget();
                        ret = true;
                    } else {
                        session.initFlags &= ~GattSession.INIT_FLAG_RESET_SPEED;

                        BluetoothGattService oadService = session.gatt.getService(OAD_SERVICE_UUID);
                        BluetoothGattCharacteristic oadChar = oadService.getCharacteristic(OAD_IDENTIFY_CHAR_UUID);

                        if (oadChar != null && session.gatt.setCharacteristicNotification(oadChar, true)) {
                            BluetoothGattDescriptor descriptor = oadChar.getDescriptor(CLIENT_CONFIG_DESCRIPTOR_UUID);

                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                            ret = session.writeDescriptor(descriptor);
                        }
                    }
                }

                return ret ? RET_OK : RET_ERR_BUSY;
            }
        }

        return RET_ERR_DEVICE_UNAVAILABLE;
    }

    /**
     * Needs a connected session whose running image was identified. The file is loaded into the
     * shared firmwareBuffer and rejected when its image type equals the running one. After the
     * type check, every refusal is returned as RET_ERR_BUSY, including an update already in
     * progress or a write the stack refused.
     */
    public int fwUpdate(int sessionId, InputStream in) {
        if (in == null) {
            return RET_ERR_FILE_NOT_EXIST;
        }

        GattSession session = sessions.get(sessionId);
        int ret = RET_ERR_DEVICE_UNAVAILABLE;

        if (session != null) {
            if (session.state == BluetoothProfile.STATE_CONNECTED) {
                if (session.remoteImage == null) {
                    ret = RET_ERR_NO_IMAGE_VERSION;
                } else {
                    ImageInfo info = Utils.readImageInfo(in, firmwareBuffer);

                    if (info == null) {
                        ret = RET_ERR_READ_FILE_FAILED;
                    } else {
                        if (info.imgType == session.remoteImage.imgType) {
                            ret = RET_ERR_FILE_TYPE_INCORRECT;
                        } else {
                            if (!session.oadActive) {
                                session.newImage = info;

                                ret = RET_ERR_BUSY;

                                session.oadActive = true;

                                if (session.gatt != null) {
                                    // Builds a 12-byte header: version and length little-endian in
                                    // bytes 0 to 3, the 4-byte uid in bytes 4 to 7, and bytes 8 to
                                    // 11 left zero. For example, ver 0x0103 gives bytes 0x03,
                                    // 0x01.
                                    byte value[] = new byte[12];

                                    value[0] = (byte) (info.ver & 0xFF);
                                    value[1] = (byte) ((info.ver >> 8) & 0xFF);
                                    value[2] = (byte) (info.len & 0xFF);
                                    value[3] = (byte) ((info.len >> 8) & 0xFF);

                                    System.arraycopy(info.uid, 0, value, 4, 4);

                                    BluetoothGattCharacteristic oadChar =
                                            session.gatt.getService(OAD_SERVICE_UUID).getCharacteristic(OAD_IDENTIFY_CHAR_UUID);

                                    if (oadChar != null) {
                                        oadChar.setValue(value);
                                        ret = session.writeCharacteristic(oadChar) ? RET_OK : RET_ERR_FAILED;
                                    }
                                }

                                // A refused write clears oadActive so a later call can start
                                // again. Block streaming only begins when onCharacteristicWrite
                                // sees this identify write succeed.
                                if (ret != RET_OK) {
                                    session.oadActive = false;
                                }
                            }

                            if (ret != RET_OK) {
                                ret = RET_ERR_BUSY;
                            }
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Clearing oadActive alone would stop the tick task on its next run; the timer is also
     * cancelled here, so this session sends no further block. MSG_FW_UPDATE_CANCELLED is posted
     * before the timer is stopped.
     */
    public int stopFwUpdate(int sessionId) {
        GattSession session = sessions.get(sessionId);
        int ret = RET_ERR_DEVICE_UNAVAILABLE;

        if (session != null) {
            if (session.state == BluetoothProfile.STATE_CONNECTED) {
                ret = RET_ERR_NOT_UPDATING_FW;

                if (session.oadActive) {
                    session.oadActive = false;
                    ret = RET_OK;

                    handler.obtainMessage(MSG_FW_UPDATE_CANCELLED, session.sessionId, -1).sendToTarget();

                    if (session.oadTimer != null) {
                        session.oadTimer.cancel();
                        session.oadTimer.purge();
                        session.oadTimer = null;
                    }

                    if (session.oadTask != null) {
                        session.oadTask.cancel();
                        session.oadTask = null;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * The time arrives in onCharacteristicRead as MSG_TIME with the parsed milliseconds as a Long
     * in obj. A failed read sends no message.
     */
    public int getTime(int sessionId) {
        GattSession session = sessions.get(sessionId);

        if (session != null) {
            if (session.state == BluetoothProfile.STATE_CONNECTED) {
                boolean ret = session.readTime();
                if (ret) {
                    return RET_OK;
                } else {
                    return RET_ERR_BUSY;
                }
            }
        }

        return RET_ERR_DEVICE_UNAVAILABLE;
    }

    /**
     * value is epoch milliseconds, converted to the device's byte form by Utils.toBoxTimeBytes;
     * the result messages are the same as for syncTime.
     */
    public int setTime(int sessionId, long value) {
        GattSession session = sessions.get(sessionId);

        if (session != null) {
            if (session.state == BluetoothProfile.STATE_CONNECTED) {
                return session.writeTime(value) ? RET_OK : RET_ERR_BUSY;
            }
        }

        return RET_ERR_DEVICE_UNAVAILABLE;
    }

    /**
     * Clears the collected list and issues one read of up to three alarms. MSG_ALARM_DATA is
     * posted only once alarmCount reaches 3, and alarmCount is shared with setAlarm and not reset
     * here. Returns RET_OK even when the read is refused.
     */
    public int getAlarm(int sessionId) {
        GattSession session = sessions.get(sessionId);

        if (session != null) {
            if (session.state == BluetoothProfile.STATE_CONNECTED) {
                if (session.gatt != null) {
                    session.alarms.clear();
                    BluetoothGattService mainService = session.gatt.getService(MAIN_SERVICE_UUID);

                    session.readCharacteristic(mainService.getCharacteristic(ALARM_CHAR_UUID));
                }

                return RET_OK;
            }
        }

        return RET_ERR_DEVICE_UNAVAILABLE;
    }

    /**
     * Packs at most MAX_ALARM_NO alarms into six-byte slots and sends the 54-byte buffer as three
     * 18-byte writes: the first here, the other two chained from onCharacteristicWrite. For
     * example, four alarms fill slots 0 to 3, slots 4 to 8 stay zero, and all nine slots are still
     * sent.
     */
    public int setAlarm(int sessionId, List<Liif7AlarmData> values) {
        if (values == null || values.size() == 0) {
            return RET_ERR_INVALID_PARA;
        }

        GattSession session = sessions.get(sessionId);

        if (session != null) {
            if (session.state == BluetoothProfile.STATE_CONNECTED) {
                boolean ret = false;

                if (session.gatt != null) {
                    session.alarmBytes = new byte[MAX_ALARM_NO * 6];
                    session.alarmCount = 0;

                    int iterateCount = Math.min(values.size(), MAX_ALARM_NO);

                    for (int i = 0; i < iterateCount; i++) {
                        Liif7AlarmData alarm = values.get(i);

                        // Each slot holds the time bytes, then the chamber byte packed with the
                        // current ledEnabled, then the repeat value. A slot is six bytes, so the
                        // time bytes must not exceed four.
                        byte[] timeValue = Utils.toBoxTimeBytes(alarm.getTime());
                        System.arraycopy(timeValue, 0, session.alarmBytes, i * 6, timeValue.length);

                        int offset = i * 6 + timeValue.length;

                        session.alarmBytes[offset] = Utils.packChambers(alarm.getChamberStatus(), session.ledEnabled);
                        session.alarmBytes[offset + 1] = (byte) alarm.getRepeat();
                    }

                    BluetoothGattService mainService = session.gatt.getService(MAIN_SERVICE_UUID);
                    BluetoothGattCharacteristic alarmChar = mainService.getCharacteristic(ALARM_CHAR_UUID);

                    if (alarmChar != null) {
                        byte[] buffer = Arrays.copyOfRange(session.alarmBytes, 0, 3 * 6);

                        alarmChar.setValue(buffer);
                        ret = session.writeCharacteristic(alarmChar);
                    }
                }

                return ret ? RET_OK : RET_ERR_BUSY;
            }
        }

        return RET_ERR_DEVICE_UNAVAILABLE;
    }


    /**
     * Sends the same three chained writes as setAlarm, with all 54 bytes zero; MSG_ALARM_SET
     * follows the third write.
     */
    public int cleanAlarm(int sessionId) {
        GattSession session = sessions.get(sessionId);

        if (session != null) {
            if (session.state == BluetoothProfile.STATE_CONNECTED) {
                boolean ret = false;

                if (session.gatt != null) {
                    session.alarmBytes = new byte[MAX_ALARM_NO * 6];
                    session.alarmCount = 0;

                    BluetoothGattService mainService = session.gatt.getService(MAIN_SERVICE_UUID);
                    BluetoothGattCharacteristic alarmChar = mainService.getCharacteristic(ALARM_CHAR_UUID);

                    if (alarmChar != null) {
                        byte[] buffer = Arrays.copyOfRange(session.alarmBytes, 0, 3 * 6);

                        alarmChar.setValue(buffer);
                        ret = session.writeCharacteristic(alarmChar);
                    }
                }

                return ret ? RET_OK : RET_ERR_BUSY;
            }
        }

        return RET_ERR_DEVICE_UNAVAILABLE;
    }

    /**
     * Turns on local delivery of notifications, then writes ENABLE_NOTIFICATION_VALUE to the
     * client configuration descriptor. Level changes then arrive in onCharacteristicChanged as
     * MSG_BATTERY, with the level in arg2.
     */
    public int enableBatteryNotify(int sessionId) {
        GattSession session = sessions.get(sessionId);

        if (session != null) {
            if (session.state == BluetoothProfile.STATE_CONNECTED) {
                boolean ret = false;

                if (session.gatt != null) {
                    BluetoothGattService service = session.gatt.getService(BATTERY_SERVICE_UUID);
                    BluetoothGattCharacteristic chr = service.getCharacteristic(BATTERY_LEVEL_CHAR_UUID);

                    if (chr != null && session.gatt.setCharacteristicNotification(chr, true)) {
                        BluetoothGattDescriptor descriptor = chr.getDescriptor(CLIENT_CONFIG_DESCRIPTOR_UUID);

                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        ret = session.writeDescriptor(descriptor);
                    }
                }

                return ret ? RET_OK : RET_ERR_BUSY;
            }
        }

        return RET_ERR_DEVICE_UNAVAILABLE;
    }

    /**
     * Local delivery is switched off whatever the descriptor write returns, so notifications stop
     * being handled even when this reports RET_ERR_BUSY.
     */
    public int disableBatteryNotify(int sessionId) {
        GattSession session = sessions.get(sessionId);

        if (session != null) {
            if (session.state == BluetoothProfile.STATE_CONNECTED) {
                boolean ret = false;

                if (session.gatt != null) {
                    BluetoothGattService service = session.gatt.getService(BATTERY_SERVICE_UUID);
                    BluetoothGattCharacteristic chr = service.getCharacteristic(BATTERY_LEVEL_CHAR_UUID);

                    if (chr != null) {
                        session.gatt.setCharacteristicNotification(chr, false);
                        BluetoothGattDescriptor descriptor = chr.getDescriptor(CLIENT_CONFIG_DESCRIPTOR_UUID);

                        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                        ret = session.writeDescriptor(descriptor);
                    }
                }

                return ret ? RET_OK : RET_ERR_BUSY;
            }
        }

        return RET_ERR_DEVICE_UNAVAILABLE;
    }

    /**
     * The level arrives as MSG_BATTERY with the unsigned byte in arg2. During init, a successful
     * read also sets the battery bit.
     */
    public int getBattery(int sessionId) {
        GattSession session = sessions.get(sessionId);

        if (session != null) {
            if (session.state == BluetoothProfile.STATE_CONNECTED) {
                return session.readBatteryLevel() ? RET_OK : RET_ERR_BUSY;
            }
        }

        return RET_ERR_DEVICE_UNAVAILABLE;
    }

    /**
     * Key presses then arrive in onCharacteristicChanged as MSG_KEY, with parsed key data in obj.
     */
    public int enableKeyNotify(int sessionId) {
        GattSession session = sessions.get(sessionId);

        if (session != null) {
            if (session.state == BluetoothProfile.STATE_CONNECTED) {
                boolean ret = session.enableKeyNotification();
                return ret ? RET_OK : RET_ERR_BUSY;
            }
        }

        return RET_ERR_DEVICE_UNAVAILABLE;
    }

    public int disableKeyNotify(int sessionId) {
        GattSession session = sessions.get(sessionId);

        if (session != null) {
            if (session.state == BluetoothProfile.STATE_CONNECTED) {
                boolean ret = false;

                if (session.gatt != null) {
                    BluetoothGattService service = session.gatt.getService(KEY_SERVICE_UUID);
                    BluetoothGattCharacteristic chr = service.getCharacteristic(KEY_CHAR_UUID);

                    if (chr != null) {
                        session.gatt.setCharacteristicNotification(chr, false);
                        BluetoothGattDescriptor descriptor = chr.getDescriptor(CLIENT_CONFIG_DESCRIPTOR_UUID);

                        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                        ret = session.writeDescriptor(descriptor);
                    }
                }

                return ret ? RET_OK : RET_ERR_BUSY;
            }
        }

        return RET_ERR_DEVICE_UNAVAILABLE;
    }

    /**
     * Sends one byte built by Utils.packChambers from values and the session's ledEnabled.
     */
    public int setLed(int sessionId, boolean[] values) {
        GattSession session = sessions.get(sessionId);

        if (session != null) {
            if (session.state == BluetoothProfile.STATE_CONNECTED) {
                boolean ret = session.writeLed(values);
                return ret ? RET_OK : RET_ERR_BUSY;
            }
        }

        return RET_ERR_DEVICE_UNAVAILABLE;
    }

    /**
     * Sends only the next step of the LED sweep and advances ledStep. writeLedPattern returns true
     * once the characteristic exists, so this returns RET_OK even if the stack refused the write.
     */
    public int setDefaultLed(int sessionId) {
        GattSession session = sessions.get(sessionId);

        if (session != null) {
            if (session.state == BluetoothProfile.STATE_CONNECTED) {
                boolean ret = session.writeLedPattern();
                return ret ? RET_OK : RET_ERR_BUSY;
            }
        }

        return RET_ERR_DEVICE_UNAVAILABLE;
    }

    /**
     * ledEnabled is stored before the write, so a refused write still changes the byte used by
     * later LED and alarm writes.
     */
    public int enableLed(int sessionId) {
        GattSession session = sessions.get(sessionId);

        if (session != null) {
            if (session.state == BluetoothProfile.STATE_CONNECTED) {
                session.ledEnabled = true;
                boolean ret = session.writeLed(null);
                return ret ? RET_OK : RET_ERR_BUSY;
            }
        }

        return RET_ERR_DEVICE_UNAVAILABLE;
    }

    public int disableLed(int sessionId) {
        GattSession session = sessions.get(sessionId);

        if (session != null) {
            if (session.state == BluetoothProfile.STATE_CONNECTED) {
                session.ledEnabled = false;
                boolean ret = session.writeLed(null);
                return ret ? RET_OK : RET_ERR_BUSY;
            }
        }

        return RET_ERR_DEVICE_UNAVAILABLE;
    }

    /**
     * The name arrives as MSG_NAME, with null when the first byte is zero.
     */
    public int getName(int sessionId) {
        GattSession session = sessions.get(sessionId);

        if (session != null) {
            if (session.state == BluetoothProfile.STATE_CONNECTED) {
                return session.readName() ? RET_OK : RET_ERR_BUSY;
            }
        }

        return RET_ERR_DEVICE_UNAVAILABLE;
    }

    public int getSoftwareVersion(int sessionId) {
        GattSession session = sessions.get(sessionId);

        if (session != null) {
            if (session.state == BluetoothProfile.STATE_CONNECTED) {
                return session.readSoftwareVersion() ? RET_OK : RET_ERR_BUSY;
            }
        }

        return RET_ERR_DEVICE_UNAVAILABLE;
    }

    /**
     * The trimmed string arrives as MSG_FW_VERSION in obj.
     */
    public int getFirmWareVersion(int sessionId) {
        GattSession session = sessions.get(sessionId);

        if (session != null) {
            if (session.state == BluetoothProfile.STATE_CONNECTED) {
                return session.readFirmwareVersion() ? RET_OK : RET_ERR_BUSY;
            }
        }

        return RET_ERR_DEVICE_UNAVAILABLE;
    }

    /**
     * The hardware string also updates chamberCount, which is reported as MSG_HW_VERSION with the
     * count in arg2.
     */
    public int getHardWareVersion(int sessionId) {
        GattSession session = sessions.get(sessionId);

        if (session != null) {
            if (session.state == BluetoothProfile.STATE_CONNECTED) {
                return session.readHardwareVersion() ? RET_OK : RET_ERR_BUSY;
            }
        }

        return RET_ERR_DEVICE_UNAVAILABLE;
    }

    /**
     * The account arrives as MSG_ACCOUNT, with null when the first byte is zero.
     */
    public int getAccount(int sessionId) {
        GattSession session = sessions.get(sessionId);

        if (session != null) {
            if (session.state == BluetoothProfile.STATE_CONNECTED) {
                boolean ret = false;
                if (session.gatt != null) {
                    BluetoothGattService service = session.gatt.getService(DEVICE_INFO_SERVICE_UUID);
                    BluetoothGattCharacteristic chr = service.getCharacteristic(ACCOUNT_CHAR_UUID);
                    ret = session.readCharacteristic(chr);
                }

                return ret ? RET_OK : RET_ERR_BUSY;
            }
        }

        return RET_ERR_DEVICE_UNAVAILABLE;
    }

    /**
     * No success or failure message is posted for account writes; the write callback only clears
     * busy.
     */
    public int setAccount(int sessionId, String value) {
        GattSession session = sessions.get(sessionId);

        if (session != null) {
            if (session.state == BluetoothProfile.STATE_CONNECTED) {
                boolean ret = false;
                if (session.gatt != null) {
                    BluetoothGattService service = session.gatt.getService(DEVICE_INFO_SERVICE_UUID);
                    BluetoothGattCharacteristic chr = service.getCharacteristic(ACCOUNT_CHAR_UUID);

                    if (chr != null) {
                        chr.setValue(value);
                        ret = session.writeCharacteristic(chr);
                    }
                }

                return ret ? RET_OK : RET_ERR_BUSY;
            }
        }

        return RET_ERR_DEVICE_UNAVAILABLE;
    }

    /**
     * Exceptions, such as a null service when the device has no device-information service, are
     * reported to Crashlytics and returned as RET_ERR_BUSY. Success is reported as MSG_SET_NAME,
     * failure as MSG_SET_NAME_FAILED.
     */
    public int setName(int sessionId, String value) {
        GattSession session = sessions.get(sessionId);

        if (session != null) {
            if (session.state == BluetoothProfile.STATE_CONNECTED) {
                boolean ret = false;

                try {
                    if (session.gatt != null) {
                        BluetoothGattService service = session.gatt.getService(DEVICE_INFO_SERVICE_UUID);
                        BluetoothGattCharacteristic chr = service.getCharacteristic(NAME_CHAR_UUID);

                        if (chr != null) {
                            chr.setValue(value);
                            ret = session.writeCharacteristic(chr);
                        }
                    }

                } catch (Exception E) {
                    FirebaseCrashlytics.getInstance().recordException(E);
                    ret = false;
                }

                return ret ? RET_OK : RET_ERR_BUSY;
            }
        }

        return RET_ERR_DEVICE_UNAVAILABLE;
    }

    /**
     * Allowed only once init has finished. Writes four zero bytes, and MSG_DEVICE_RESET follows a
     * successful write.
     */
    public int resetDevice(int sessionId) {
        GattSession session = sessions.get(sessionId);

        if (session != null) {
            if (session.state == BluetoothProfile.STATE_CONNECTED) {
                boolean ret = false;

                if (session.gatt != null && session.initDone) {
                    BluetoothGattService service = session.gatt.getService(MAIN_SERVICE_UUID);
                    BluetoothGattCharacteristic chr = service.getCharacteristic(RESET_CHAR_UUID);

                    if (chr != null) {
                        chr.setValue(new byte[4]);
                        ret = session.writeCharacteristic(chr);
                    }
                }

                return ret ? RET_OK : RET_ERR_BUSY;
            }
        }

        return RET_ERR_DEVICE_UNAVAILABLE;
    }

    /**
     * Writes a single zero byte to the record count characteristic. Success sets the alarm-record
     * init bit; a failure posts no message.
     */
    public int cleanHistoryRecord(int sessionId) {
        GattSession session = sessions.get(sessionId);

        if (session != null) {
            if (session.state == BluetoothProfile.STATE_CONNECTED) {
                boolean ret = session.requestRecordCount();
                return ret ? RET_OK : RET_ERR_BUSY;
            }
        }

        return RET_ERR_DEVICE_UNAVAILABLE;
    }

    /**
     * Reads the same characteristic as getHardWareVersion, with the same chamberCount update and
     * message.
     */
    public int getHwVer(int sessionId) {
        GattSession session = sessions.get(sessionId);

        if (session != null) {
            if (session.state == BluetoothProfile.STATE_CONNECTED) {
                boolean ret = false;

                if (session.gatt != null) {
                    BluetoothGattService service = session.gatt.getService(DEVICE_INFO_SERVICE_UUID);
                    BluetoothGattCharacteristic chr = service.getCharacteristic(HW_VERSION_CHAR_UUID);
                    ret = session.readCharacteristic(chr);
                }

                return ret ? RET_OK : RET_ERR_BUSY;
            }
        }

        return RET_ERR_DEVICE_UNAVAILABLE;
    }


    /**
     * Success posts MSG_SPEED_CHANGED with the written bytes. ioTimeoutMs is recomputed from them
     * only while init has not finished.
     */
    public int setSpeed(int sessionId, byte[] value) {
        GattSession session = sessions.get(sessionId);

        if (session != null) {
            if (session.state == BluetoothProfile.STATE_CONNECTED) {
                boolean ret = session.writeSpeed(value);

                return ret ? RET_OK : RET_ERR_BUSY;
            }
        }

        return RET_ERR_DEVICE_UNAVAILABLE;
    }

    /**
     * The value arrives as MSG_SPEED as a hex string, or null when the first byte is zero.
     */
    public int getSpeed(int sessionId) {
        GattSession session = sessions.get(sessionId);

        if (session != null) {
            if (session.state == BluetoothProfile.STATE_CONNECTED) {
                boolean ret = false;

                if (session.gatt != null) {
                    BluetoothGattService service = session.gatt.getService(SPEED_SERVICE_UUID);
                    BluetoothGattCharacteristic chr = service.getCharacteristic(SPEED_CHAR_UUID);
                    ret = session.readCharacteristic(chr);
                }

                return ret ? RET_OK : RET_ERR_BUSY;
            }
        }

        return RET_ERR_DEVICE_UNAVAILABLE;
    }

    /**
     * Holds the state of one connection and is also its callback, so its fields are touched from
     * GATT callbacks, Handler runnables and the OAD Timer thread. Its fields are public and read
     * directly by the outer API.
     */
    public class GattSession extends BluetoothGattCallback {
        /**
         * One bit per init step. runInitStep checks them in bit order. Completion callbacks set
         * the bits, and some callbacks also set later bits so that those steps are skipped.
         */
        private static final int INIT_FLAG_OBSERVE_KEY = 1;
        private static final int INIT_FLAG_GET_RECORD_COUNT = (1 << 1);
        private static final int INIT_FLAG_GET_HISTORY_RECORDS = (1 << 2);
        private static final int INIT_FLAG_GET_ALARM_RECORDS = (1 << 3);
        private static final int INIT_FLAG_GET_NAME = (1 << 4);
        private static final int INIT_FLAG_SET_LED_PATTERN = (1 << 5);
        private static final int INIT_FLAG_GET_FW_VER = (1 << 6);
        private static final int INIT_FLAG_GET_HW_VER = (1 << 7);
        private static final int INIT_FLAG_GET_SW_VER = (1 << 8);
        private static final int INIT_FLAG_GET_BATTERY = (1 << 9);
        private static final int INIT_FLAG_GET_DEVICE_TIME = (1 << 10);
        private static final int INIT_FLAG_SYNC_DEVICE_TIME = (1 << 11);
        private static final int INIT_FLAG_RESET_SPEED = (1 << 12);
        private static final int INIT_FLAG_OAD_IDENTIFY = (1 << 13);

        /**
         * Leaves out the alarm-record and OAD identify bits; the alarm-record bit must still be
         * set before runInitStep gets past its own check.
         */
        private static final int INIT_FLAG_ALL_FLAGS = (INIT_FLAG_OBSERVE_KEY | INIT_FLAG_GET_RECORD_COUNT
                | INIT_FLAG_GET_HISTORY_RECORDS | INIT_FLAG_GET_NAME
                | INIT_FLAG_SET_LED_PATTERN | INIT_FLAG_GET_FW_VER
                | INIT_FLAG_GET_HW_VER | INIT_FLAG_GET_SW_VER
                | INIT_FLAG_GET_BATTERY | INIT_FLAG_GET_DEVICE_TIME
                | INIT_FLAG_SYNC_DEVICE_TIME | INIT_FLAG_RESET_SPEED);

        public GattSession(int sessionId) {
            this.sessionId = sessionId;
        }

        public final int sessionId;
        public BluetoothGatt gatt;
        /**
         * Last newState reported by onConnectionStateChange; it starts as disconnected.
         */
        public int state = BluetoothProfile.STATE_DISCONNECTED;
        /**
         * True while a request issued through this session awaits its callback. The read and write
         * helpers refuse while it is set, and busyReset clears it after ioTimeoutMs if no callback
         * arrives.
         */
        public boolean busy = false;
        public int initFlags = 0;
        /**
         * Replaced by the number read at offset 8 of the hardware version string; used to parse
         * key, history and alarm bytes.
         */
        public int chamberCount = Liif7BleApi.MAX_CHAMBER_NO;
        /**
         * Mirrors bit 7 of byte 4 from key data, and is packed into every LED and alarm byte
         * written.
         */
        public boolean ledEnabled = true;
        /**
         * Index of the next sweep write, 0 to 15. runInitStep resets it to 0 when it reaches 16.
         */
        public int ledStep;
        public List<Liif7KeyData> keyRecords = new ArrayList<Liif7KeyData>();
        /**
         * History records still to read: set from the record count, then lowered by up to 4 per
         * history read.
         */
        public int pendingRecords;
        /**
         * Counts the 18-byte alarm chunks written or read; both the write chain and the read
         * report stop at 3.
         */
        public int alarmCount = 0;
        public List<Liif7AlarmData> alarms = new ArrayList<Liif7AlarmData>();
        /**
         * The 54-byte buffer of an alarm write in progress; set by setAlarm or cleanAlarm and
         * dropped after the third write.
         */
        public byte[] alarmBytes;
        public boolean initDone = false;

        /**
         * The timer and task exist only while blocks are streaming. Both are nulled when the
         * update completes, is stopped, or is found inactive.
         */
        public Timer oadTimer = null;
        public TimerTask oadTask = null;

        /**
         * Set by fwUpdate, and cleared by stopFwUpdate, completion, or a failed identify or block
         * write.
         */
        public boolean oadActive = false;
        public OadProgressInfo oadProgress;
        /**
         * Image header the device last reported; reset to null on each connect, so the image must
         * be identified again after reconnecting.
         */
        public ImageInfo remoteImage;
        public ImageInfo newImage;

        /**
         * Delay before busyReset clears busy: 200 ms until the init speed write replaces it.
         */
        public long ioTimeoutMs = 200;

        public final Runnable busyReset = new Runnable() {
            @Override
            public void run() {
                busy = false;
            }
        };

        /**
         * Returns null until the connected callback stores the handle, so address lookups cannot
         * see a first attempt that is still pending.
         */
        public String getAddress() {
            return gatt == null ? null : gatt.getDevice().getAddress();
        }

        /**
         * Issues the request for the lowest init bit still clear, then returns. Its completion
         * callback sets the bit and calls back here, so the steps run one at a time. A failed step
         * leaves its bit clear and is issued again from that same callback. A refused request ends
         * the chain until another callback or initDevice runs.
         */
        public final void runInitStep(BluetoothGatt gatt) {
            if (initDone) {
                return;
            }

            if ((initFlags & INIT_FLAG_OBSERVE_KEY) == 0) {
                enableKeyNotification();

                return;
            }

            // pendingRecords and keyRecords are reset before the count is read. A count of 0 also
            // sets the history and alarm-record bits, so both of those steps are skipped.
            if ((initFlags & INIT_FLAG_GET_RECORD_COUNT) == 0) {
                pendingRecords = 0;
                keyRecords.clear();

                readCharacteristic(gatt.getService(MAIN_SERVICE_UUID)
                        .getCharacteristic(RECORD_COUNT_CHAR_UUID));

                return;
            }

            // Each history read returns up to four records, and this step repeats until
            // pendingRecords reaches 0.
            if ((initFlags & INIT_FLAG_GET_HISTORY_RECORDS) == 0) {
                readCharacteristic(gatt.getService(MAIN_SERVICE_UUID)
                        .getCharacteristic(HISTORY_CHAR_UUID));

                return;
            }

            // Writes a zero byte to the record count characteristic; its write callback sets the
            // alarm-record bit.
            if ((initFlags & INIT_FLAG_GET_ALARM_RECORDS) == 0) {
                requestRecordCount();

                return;
            }

            if ((initFlags & INIT_FLAG_GET_NAME) == 0) {
                readName();

                return;
            }

            // Runs only for devices with no name and when no alarm data arrived. Sends one sweep
            // write per callback for ledStep 0 to 14; onCharacteristicWrite sets the bit when
            // ledStep reaches 15. If the bit is still clear at 16, ledStep goes back to 0 and
            // nothing is issued, so the chain stops.
            if ((initFlags & INIT_FLAG_SET_LED_PATTERN) == 0) {
                if (ledStep == MAX_CHAMBER_NO * 2 + 2) {
                    ledStep = 0;
                    return;
                }

                writeLedPattern();

                return;
            }

            if ((initFlags & INIT_FLAG_GET_FW_VER) == 0) {
                readFirmwareVersion();

                return;
            }

            if ((initFlags & INIT_FLAG_GET_HW_VER) == 0) {
                readHardwareVersion();

                return;
            }

            if ((initFlags & INIT_FLAG_GET_SW_VER) == 0) {
                readSoftwareVersion();

                return;
            }

            if ((initFlags & INIT_FLAG_GET_BATTERY) == 0) {
                readBatteryLevel();

                return;
            }

            if ((initFlags & INIT_FLAG_GET_DEVICE_TIME) == 0) {
                readTime();

                return;
            }

            if ((initFlags & INIT_FLAG_SYNC_DEVICE_TIME) == 0) {
                long currentTime = new GregorianCalendar().getTimeInMillis();
                writeTime(currentTime);

                return;
            }

            // Writes SPEED_VALUE_4_SEC. Because initDone is still false, its write callback
            // derives ioTimeoutMs from this value.
            if ((initFlags & INIT_FLAG_RESET_SPEED) == 0) {
                writeSpeed(SPEED_VALUE_4_SEC);

                return;
            }

            // Every earlier check returns unless its bit is set, so this condition holds here and
            // MSG_INIT_DONE is posted once per init run.
            if ((initFlags & INIT_FLAG_ALL_FLAGS) == INIT_FLAG_ALL_FLAGS) {
                initDone = true;

                handler.obtainMessage(MSG_INIT_DONE, sessionId, -1).sendToTarget();
            }
        }

        /**
         * The result is handled in onCharacteristicRead, which posts MSG_TIME and sets the
         * time-read bit on success.
         */
        public boolean readTime() {
            if (gatt == null) {
                return false;
            }

            return readCharacteristic(gatt.getService(MAIN_SERVICE_UUID).getCharacteristic(TIME_CHAR_UUID));
        }

        /**
         * Returns false without a handle or characteristic, or when busy; the outcome arrives in
         * onCharacteristicWrite.
         */
        public boolean writeTime(long time) {
            if (gatt == null) {
                return false;
            }

            BluetoothGattService mainService = gatt.getService(MAIN_SERVICE_UUID);
            BluetoothGattCharacteristic chr = mainService.getCharacteristic(TIME_CHAR_UUID);

            if (chr == null) {
                return false;
            }

            byte[] value = Utils.toBoxTimeBytes(time);

            chr.setValue(value);
            return writeCharacteristic(chr);
        }

        public boolean writeSpeed(byte[] value) {
            if (gatt == null) {
                return false;
            }

            BluetoothGattService mainService = gatt.getService(SPEED_SERVICE_UUID);
            BluetoothGattCharacteristic chr = mainService.getCharacteristic(SPEED_SET_CHAR_UUID);

            if (chr == null) {
                return false;
            }

            chr.setValue(value);

            return writeCharacteristic(chr);
        }

        public boolean readBatteryLevel() {
            if (gatt == null) {
                return false;
            }

            BluetoothGattService service = gatt.getService(BATTERY_SERVICE_UUID);

            return readCharacteristic(service.getCharacteristic(BATTERY_LEVEL_CHAR_UUID));
        }

        public boolean readSoftwareVersion() {
            if (gatt == null) {
                return false;
            }

            BluetoothGattService service = gatt.getService(DEVICE_INFO_SERVICE_UUID);

            return readCharacteristic(service.getCharacteristic(SW_VERSION_CHAR_UUID));
        }

        public boolean readHardwareVersion() {
            if (gatt == null) {
                return false;
            }

            BluetoothGattService service = gatt.getService(DEVICE_INFO_SERVICE_UUID);

            return readCharacteristic(service.getCharacteristic(HW_VERSION_CHAR_UUID));
        }

        public boolean readFirmwareVersion() {
            if (gatt == null) {
                return false;
            }

            BluetoothGattService service = gatt.getService(DEVICE_INFO_SERVICE_UUID);
            return readCharacteristic(service.getCharacteristic(FW_VERSION_CHAR_UUID));
        }

        /**
         * With null statuses, as enableLed and disableLed pass, the byte depends on
         * Utils.packChambers and the current ledEnabled.
         */
        public boolean writeLed(boolean[] statuses) {
            if (gatt == null) {
                return false;
            }

            BluetoothGattService service = gatt.getService(MAIN_SERVICE_UUID);
            BluetoothGattCharacteristic chr = service.getCharacteristic(LED_CHAR_UUID);

            if (chr == null) {
                return false;
            }

            byte[] value = new byte[1];
            value[0] = Utils.packChambers(statuses, ledEnabled);

            chr.setValue(value);

            return writeCharacteristic(chr);
        }

        /**
         * Steps 0 to 6 set one bit going up, 0x81 to 0xC0. Steps 7 to 13 shift 0x80 right by
         * ledStep - 6, going back down: step 7 gives 0xC0 and step 13 gives 0x81. Step 14 shifts
         * to 0 and sends 0x80 alone. ledStep advances and true is returned even when the write is
         * refused.
         */
        public boolean writeLedPattern() {
            if (gatt == null) {
                return false;
            }

            BluetoothGattService service = gatt.getService(MAIN_SERVICE_UUID);
            BluetoothGattCharacteristic chr = service.getCharacteristic(LED_CHAR_UUID);

            if (chr == null) {
                return false;
            }

            if (ledStep < MAX_CHAMBER_NO) {
                byte[] value = new byte[1];

                value[0] = (byte) (0x80 | (1 << ledStep));

                chr.setValue(value);
            } else {
                byte[] value = new byte[1];

                value[0] = (byte) (0x80 | (0x80 >> (ledStep - 6)));

                chr.setValue(value);
            }

            writeCharacteristic(chr);

            ledStep++;

            return true;
        }

        public boolean readName() {
            if (gatt == null) {
                return false;
            }

            return readCharacteristic(gatt.getService(DEVICE_INFO_SERVICE_UUID)
                    .getCharacteristic(NAME_CHAR_UUID));
        }

        /**
         * Also reached from cleanHistoryRecord; its write callback sets the alarm-record bit.
         */
        public final boolean requestRecordCount() {
            if (gatt == null) {
                return false;
            }

            BluetoothGattCharacteristic chr = gatt.getService(MAIN_SERVICE_UUID)
                    .getCharacteristic(RECORD_COUNT_CHAR_UUID);

            if (chr == null) {
                return false;
            }

            byte[] value = new byte[1];

            chr.setValue(value);

            return writeCharacteristic(chr);
        }

        /**
         * Any exception, such as a null key service, becomes false. On success, onDescriptorWrite
         * sets the observe-key bit and moves init on.
         */
        public boolean enableKeyNotification() {
            try {
                if (gatt == null) {
                    return false;
                }

                BluetoothGattService service = gatt.getService(KEY_SERVICE_UUID);
                BluetoothGattCharacteristic chr = service.getCharacteristic(KEY_CHAR_UUID);

                if (chr == null) {
                    return false;
                }

                boolean ret = gatt.setCharacteristicNotification(chr, true);

                if (!ret) {
                    return false;
                }

                BluetoothGattDescriptor descriptor = chr.getDescriptor(CLIENT_CONFIG_DESCRIPTOR_UUID);

                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                return writeDescriptor(descriptor);
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Used by every write except OAD blocks. Writes are refused while busy; when the stack
         * accepts, busy stays set and busyReset is rescheduled. For example, with the default 200
         * ms, a write whose callback never comes frees the session 200 ms later.
         */
        public final boolean writeCharacteristic(BluetoothGattCharacteristic chr) {
            if (busy || (gatt == null)) {
                return false;
            }

            busy = gatt.writeCharacteristic(chr);

            if (busy) {
                handler.removeCallbacks(busyReset);
                handler.postDelayed(busyReset, ioTimeoutMs);
            }

            return busy;
        }

        /**
         * Follows the same busy rule as writeCharacteristic, for descriptor writes.
         */
        public final boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
            if (busy || (gatt == null)) {
                return false;
            }

            busy = gatt.writeDescriptor(descriptor);

            if (busy) {
                handler.removeCallbacks(busyReset);
                handler.postDelayed(busyReset, ioTimeoutMs);
            }

            return busy;
        }

        /**
         * Also refuses a null characteristic, so a missing characteristic gives false instead of
         * an exception.
         */
        public final boolean readCharacteristic(BluetoothGattCharacteristic chr) {
            if (busy || (gatt == null) || (chr == null)) {
                return false;
            }

            busy = gatt.readCharacteristic(chr);

            if (busy) {
                handler.removeCallbacks(busyReset);
                handler.postDelayed(busyReset, ioTimeoutMs);
            }

            return busy;
        }

        /**
         * A null device address, a non-success status, or a disconnect closes the handle and
         * removes the session, so a removed session is never reconnected and connect builds a new
         * one.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            BluetoothDevice device = gatt.getDevice();
            if (device.getAddress() == null) {
                handler.obtainMessage(MSG_DEVICE_CONNECT_FAILED, sessionId, status).sendToTarget();
                gatt.close();
                this.gatt = null;
                sessions.remove(sessionId);
            }else{
                // state is stored before the status check, so it also records states reported with
                // a failure status.
                state = newState;

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        // Connecting clears the cached image header and stores the handle; from
                        // then on getAddress returns the address. busyReset is posted for 1000 ms,
                        // and service discovery starts, with its result arriving in
                        // onServicesDiscovered.
                        remoteImage = null;
                        this.gatt = gatt;
                        handler.postDelayed(busyReset, 1000);
                        this.gatt.discoverServices();
                        handler.obtainMessage(MSG_DEVICE_CONNECTED, sessionId, -1, gatt.getDevice().getAddress()).sendToTarget();
                        alarms.clear();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        handler.obtainMessage(MSG_DEVICE_DISCONNECTED, sessionId, status).sendToTarget();
                        gatt.close();
                        this.gatt = null;
                        sessions.remove(sessionId);
                    }
                } else {
                    handler.obtainMessage(MSG_DEVICE_CONNECT_FAILED, sessionId, status).sendToTarget();
                    gatt.close();
                    this.gatt = null;
                    sessions.remove(sessionId);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (gatt.getServices().size()==0){
                    handler.obtainMessage(MSG_DEVICE_CONNECT_FAILED, sessionId, status).sendToTarget();
                    gatt.close();
                    this.gatt = null;
                    sessions.remove(sessionId);
                    return;
                }

                for (BluetoothGattService service : gatt.getServices()) {
                    service.getCharacteristics();
                }

                handler.obtainMessage(MSG_DISCOVERED_SERVICED, sessionId, -1).sendToTarget();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            UUID uuid = characteristic.getUuid();

            if (uuid.equals(KEY_CHAR_UUID)) {
                byte[] value = characteristic.getValue();
                if (value == null || value.length < 5) {
                    return;
                }
                // Bit 7 of byte 4 tracks the device's LED switch. For example, 0x85 sets
                // ledEnabled true and 0x05 sets it false; the unsigned shift and mask keep the
                // sign of the byte out.
                ledEnabled = ((value[4] >>> 7) & 0x01) > 0;
                Liif7KeyData keyData = Utils.parseChamberKeyData(value, chamberCount);

                handler.obtainMessage(MSG_KEY, sessionId, -1, keyData).sendToTarget();
            } else if (uuid.equals(BATTERY_LEVEL_CHAR_UUID)) {
                Integer batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

                if (batteryLevel != null) {
                    handler.obtainMessage(MSG_BATTERY, sessionId, batteryLevel).sendToTarget();
                }
            } else if (uuid.equals(OAD_IDENTIFY_CHAR_UUID)) {
                byte[] value = characteristic.getValue();
                if (value == null || value.length < 8) {
                    return;
                }
                // The low bit of the version selects the type: odd gives IMAGE_TYPE_B, even gives
                // IMAGE_TYPE_A. For example, version 6 is type A. The header is cached for
                // getImageVersion and fwUpdate.
                remoteImage = new ImageInfo();

                remoteImage.ver = Utils.bytesToShort(value[1], value[0]);
                remoteImage.imgType = (remoteImage.ver & 1) == 1 ? Utils.IMAGE_TYPE_B : Utils.IMAGE_TYPE_A;
                remoteImage.len = Utils.bytesToShort(value[3], value[2]);

                System.arraycopy(value, 4, remoteImage.uid, 0, 4);

                handler.obtainMessage(MSG_OAD_IMAGE_IDENTIFY, sessionId, -1, remoteImage).sendToTarget();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            UUID uuid = characteristic.getUuid();
            busy = false;
            handler.removeCallbacks(busyReset);

            if (uuid.equals(TIME_CHAR_UUID)) {
                long time = -1;

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    time = Utils.parseBoxTime(characteristic.getValue());

                    handler.obtainMessage(MSG_TIME, sessionId, -1, time).sendToTarget();

                    initFlags |= INIT_FLAG_GET_DEVICE_TIME;
                }

                if (!TallavoBLE.getInstance().isDeviceUpgrading(gatt.getDevice().getAddress())) {
                    runInitStep(gatt);
                }
            } else if (uuid.equals(ALARM_CHAR_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    byte[] values = characteristic.getValue();
                    // Each read holds up to three 6-byte alarms, and copyOfRange pads with zeros
                    // when values is shorter. The first five bytes are parsed as key data, and
                    // byte 5 is the repeat value.
                    for (int i = 0; i < 3; i++) {
                        if (values == null || i * 6 > values.length) {
                            break;
                        }
                        byte[] alarm = Arrays.copyOfRange(values, i * 6, (i + 1) * 6);

                        Liif7KeyData keyData = Utils.parseChamberKeyData(Arrays.copyOfRange(alarm, 0, 5),chamberCount);

                        // alarms without any chamber selected are skipped
                        boolean validAlarm = true;
                        for(boolean chamberStatus : keyData.chamberStatus){
                            if(chamberStatus == true){
                                validAlarm = false;
                                break;
                            }
                        }

                        // Only alarms with at least one chamber set are added.
                        if(!validAlarm) {
                            Liif7AlarmData alarmData = new Liif7AlarmData(keyData, alarm[5]);
                            alarms.add(alarmData);
                        }

                    }

                    // alarmCount counts successful reads. At 3, a copy of the collected list is
                    // posted and the LED sweep bit is set, so init skips the sweep.
                    alarmCount++;
                }

                if(alarmCount >= 3){
                    handler.obtainMessage(MSG_ALARM_DATA, sessionId, -1, new ArrayList<Liif7AlarmData>(alarms)).sendToTarget();
                    initFlags |= INIT_FLAG_SET_LED_PATTERN;
                }

                if (!TallavoBLE.getInstance().isDeviceUpgrading(gatt.getDevice().getAddress())){
                    runInitStep(gatt);
                }

            } else if (uuid.equals(RECORD_COUNT_CHAR_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // An unsigned byte, 0 to 255. A failed read leaves the bit clear, so init
                    // reads the count again.
                    Integer recordCount = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    if (recordCount != null) {
                        pendingRecords = recordCount;
                        initFlags |= INIT_FLAG_GET_RECORD_COUNT;

                        if (pendingRecords <= 0) {
                            initFlags |= INIT_FLAG_GET_HISTORY_RECORDS;
                            initFlags |= INIT_FLAG_GET_ALARM_RECORDS;
                        }
                    }
                }

                if (!TallavoBLE.getInstance().isDeviceUpgrading(gatt.getDevice().getAddress())) {
                    runInitStep(gatt);
                }

            } else if (uuid.equals(HISTORY_CHAR_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    byte[] values = characteristic.getValue();

                    // Takes min(pendingRecords, 4) records of 5 bytes each. For example, 6 pending
                    // gives 4 now and 2 on the next read.
                    int count = pendingRecords >= 4 ? 4 : pendingRecords;
                    for (int i = 0; i < count; i++) {
                        if (values == null || i * 5 > values.length) {
                            break;
                        }
                        byte[] record = Arrays.copyOfRange(values, i * 5, (i + 1) * 5);

                        Liif7KeyData keyData = Utils.parseChamberKeyData(record, chamberCount);

                        keyRecords.add(keyData);
                    }

                    pendingRecords -= count;
                }

                if (pendingRecords <= 0) {
                    // A copy of the full list is posted, so later reads do not change what the
                    // receiver holds.
                    handler.obtainMessage(MSG_HISTORY_DATA, sessionId, -1, new ArrayList<Liif7KeyData>(keyRecords)).sendToTarget();
                    initFlags |= INIT_FLAG_GET_HISTORY_RECORDS;
                }

                if (!TallavoBLE.getInstance().isDeviceUpgrading(gatt.getDevice().getAddress())) {
                    runInitStep(gatt);
                }

            } else if (uuid.equals(NAME_CHAR_UUID)) {
                String name = null;

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    byte[] value = characteristic.getValue();
                    // A zero first byte means no name and posts null. A non-empty name sets the
                    // LED sweep bit, so the sweep runs only for unnamed devices.
                    if (value != null && value.length > 0 && value[0] != 0) {
                        name = characteristic.getStringValue(0).trim();
                    }

                    handler.obtainMessage(MSG_NAME, sessionId, -1, name).sendToTarget();
                    initFlags |= INIT_FLAG_GET_NAME;

                    if (name != null && name.length() > 0) {
                        initFlags |= INIT_FLAG_SET_LED_PATTERN;
                    }
                }

                if (!TallavoBLE.getInstance().isDeviceUpgrading(gatt.getDevice().getAddress())) {
                    runInitStep(gatt);
                }
            } else if (uuid.equals(FW_VERSION_CHAR_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    String version = characteristic.getStringValue(0).trim();

                    handler.obtainMessage(MSG_FW_VERSION, sessionId, -1, version).sendToTarget();
                    initFlags |= INIT_FLAG_GET_FW_VER;
                }

                if (!TallavoBLE.getInstance().isDeviceUpgrading(gatt.getDevice().getAddress())) {
                    runInitStep(gatt);
                }

            } else if (uuid.equals(SW_VERSION_CHAR_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    String version = characteristic.getStringValue(0).trim();

                    handler.obtainMessage(MSG_VERSION, sessionId, -1, version).sendToTarget();
                    initFlags |= INIT_FLAG_GET_SW_VER;
                }

                if (!TallavoBLE.getInstance().isDeviceUpgrading(gatt.getDevice().getAddress())) {
                    runInitStep(gatt);
                }

            } else if (uuid.equals(HW_VERSION_CHAR_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    characteristic.getStringValue(0).trim();

                    // the chamber count is encoded from offset 8 of the hardware version string
                    try {
                        // If the text there is not a number, the previous chamberCount stays in
                        // place: 7 until a valid value is read.
                        chamberCount = Integer.valueOf(characteristic.getStringValue(8));
                    } catch (NumberFormatException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                    handler.obtainMessage(MSG_HW_VERSION, sessionId, chamberCount).sendToTarget();
                    initFlags |= INIT_FLAG_GET_HW_VER;
                }

                if (!TallavoBLE.getInstance().isDeviceUpgrading(gatt.getDevice().getAddress())) {
                    runInitStep(gatt);
                }

            } else if (uuid.equals(ACCOUNT_CHAR_UUID)) {
                String account = null;

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    byte[] value = characteristic.getValue();
                    if (value != null && value.length > 0 && value[0] != 0) {
                        // The raw bytes are decoded with the platform's default charset and are
                        // not trimmed, unlike the name.
                        account = new String(value);
                    }

                    handler.obtainMessage(MSG_ACCOUNT, sessionId, -1, account).sendToTarget();
                }

                if (!TallavoBLE.getInstance().isDeviceUpgrading(gatt.getDevice().getAddress())) {
                    runInitStep(gatt);
                }

            } else if (uuid.equals(BATTERY_LEVEL_CHAR_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Integer batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

                    if (batteryLevel != null) {
                        handler.obtainMessage(MSG_BATTERY, sessionId, batteryLevel).sendToTarget();
                        initFlags |= INIT_FLAG_GET_BATTERY;
                    }
                }

                if (!TallavoBLE.getInstance().isDeviceUpgrading(gatt.getDevice().getAddress())) {
                    runInitStep(gatt);
                }

            } else if (uuid.equals(SPEED_CHAR_UUID)) {
                String speed = null;

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    byte[] value = characteristic.getValue();
                    if (value != null && value.length > 0 && value[0] != 0) {
                        // The speed is reported as the hex string of all its bytes.
                        speed = Utils.bytesToHex(characteristic.getValue());
                    }

                    handler.obtainMessage(MSG_SPEED, sessionId, -1, speed).sendToTarget();
                }

                if (!TallavoBLE.getInstance().isDeviceUpgrading(gatt.getDevice().getAddress())) {
                    runInitStep(gatt);
                }

            } else if (uuid.equals(KEY_CHAR_UUID)) {
                int keyValue = 0;

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    byte[] value = characteristic.getValue();

                    if (value != null && value.length >= 5) {
                        // The LED switch bit is posted in arg2 as 0 or 1 and also stored in
                        // ledEnabled.
                        keyValue = ((value[4] >>> 7) & 0x01);
                        ledEnabled = (keyValue > 0);

                        handler.obtainMessage(MSG_LED_SWITCH, sessionId, keyValue).sendToTarget();
                    }
                }

                if (!TallavoBLE.getInstance().isDeviceUpgrading(gatt.getDevice().getAddress())) {
                    runInitStep(gatt);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            UUID uuid = characteristic.getUuid();
            busy = false;
            handler.removeCallbacks(busyReset);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (uuid.equals(NAME_CHAR_UUID)) {
                    handler.obtainMessage(MSG_SET_NAME, sessionId, -1).sendToTarget();

                } else if (uuid.equals(TIME_CHAR_UUID)) {
                    handler.obtainMessage(MSG_TIME_SYNCED, sessionId, -1).sendToTarget();
                    initFlags |= INIT_FLAG_SYNC_DEVICE_TIME;

                } else if (uuid.equals(RECORD_COUNT_CHAR_UUID)) {
                    initFlags |= INIT_FLAG_GET_ALARM_RECORDS;

                } else if (uuid.equals(SPEED_SET_CHAR_UUID)) {
                    handler.obtainMessage(MSG_SPEED_CHANGED, sessionId, -1, characteristic.getValue()).sendToTarget();

                    if (!initDone) {
                        byte[] value = characteristic.getValue();

                        // ioTimeoutMs is the 16-bit value from bytes 6 and 7 scaled by 4000 /
                        // 3200, multiplying first. For example, 3200 gives 4000 ms and 800 gives
                        // 1000 ms.
                        ioTimeoutMs = Utils.bytesToShort(value[7], value[6]) * 4000 / 3200;

                        initFlags |= INIT_FLAG_RESET_SPEED;
                    }
                } else if (uuid.equals(ALARM_CHAR_UUID)) {
                    // With alarmCount at 1 and 2, bytes 18 to 35 and then 36 to 53 are sent. After
                    // the third write, alarmBytes is dropped and MSG_ALARM_SET is posted.
                    alarmCount++;

                    if (alarmCount < 3) {
                        byte[] buffer = Arrays.copyOfRange(alarmBytes, alarmCount * 3 * 6,
                                (alarmCount + 1) * 3 * 6);

                        characteristic.setValue(buffer);

                        writeCharacteristic(characteristic);
                    } else {
                        alarmBytes = null;
                        handler.obtainMessage(MSG_ALARM_SET, sessionId, -1).sendToTarget();
                    }
                } else if (uuid.equals(OAD_IDENTIFY_CHAR_UUID)) {
                    // OAD transfer start and the identify follow-up write skip the init sequence
                    if (oadActive) {
                        // Progress is sized from the new image's length. The timer starts at once
                        // and fires every 20 ms, and each tick sends at most one block.
                        oadProgress = new OadProgressInfo(newImage.len);
                        oadTimer = null;
                        oadTimer = new Timer();
                        oadTask = new OadTickTask();
                        oadTimer.scheduleAtFixedRate(oadTask, 0 * 1000, 20);
                        return;
                    } else {
                        // With no update in progress, the first identify write (the zero value
                        // sent from onDescriptorWrite) is followed once by START_OAD_VALUE. The
                        // bit stays set until initDevice clears all flags, so later identify
                        // writes fall through to runInitStep.
                        if ((initFlags & INIT_FLAG_OAD_IDENTIFY) == 0) {
                            initFlags |= INIT_FLAG_OAD_IDENTIFY;

                            characteristic.setValue(START_OAD_VALUE);

                            writeCharacteristic(characteristic);
                            return;
                        }
                    }
                } else if (uuid.equals(OAD_BLOCK_CHAR_UUID)) {
                    // block writes are driven by the OAD timer task
                } else if (uuid.equals(LED_CHAR_UUID)) {
                    // Marks the sweep done after the write made at ledStep 14 (ledStep is now 15),
                    // and posts the last byte sent, 0x80, boxed in obj.
                    if (ledStep == MAX_CHAMBER_NO * 2 + 1) {
                        if ((initFlags & INIT_FLAG_SET_LED_PATTERN) == 0) {
                            initFlags |= INIT_FLAG_SET_LED_PATTERN;

                            handler.obtainMessage(MSG_LED_SET, sessionId, -1, characteristic.getValue()[0]).sendToTarget();
                        }
                    }
                } else if (uuid.equals(RESET_CHAR_UUID)) {
                    handler.obtainMessage(MSG_DEVICE_RESET, sessionId, -1).sendToTarget();
                }
            } else {
                if (uuid.equals(NAME_CHAR_UUID)) {
                    handler.obtainMessage(MSG_SET_NAME_FAILED, sessionId, -1).sendToTarget();
                } else if (uuid.equals(TIME_CHAR_UUID)) {
                    handler.obtainMessage(MSG_SYNC_TIME_FAILED, sessionId, -1).sendToTarget();
                } else if (uuid.equals(RECORD_COUNT_CHAR_UUID)) {
                    // no failure message for record count writes
                } else if (uuid.equals(SPEED_SET_CHAR_UUID)) {
                    // This overload puts sessionId in obj as an Integer, not in arg1 as the other
                    // messages do.
                    handler.obtainMessage(MSG_CHANGE_SPEED_FAILED, sessionId).sendToTarget();
                } else if (uuid.equals(ALARM_CHAR_UUID)) {
                    handler.obtainMessage(MSG_SET_ALARM_FAILED, sessionId, -1).sendToTarget();

                } else if (uuid.equals(OAD_IDENTIFY_CHAR_UUID)) {
                    // Clearing oadActive makes the tick task cancel its timer on its next run.
                    oadActive = false;
                    handler.obtainMessage(MSG_FW_UPDATE_FAILED, sessionId, -1).sendToTarget();
                } else if (uuid.equals(OAD_BLOCK_CHAR_UUID)) {
                    oadActive = false;
                    handler.obtainMessage(MSG_FW_UPDATE_FAILED, sessionId, -1).sendToTarget();
                }
            }
            if(!TallavoBLE.getInstance().isDeviceUpgrading(gatt.getDevice().getAddress())) {
                runInitStep(gatt);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                     int status) {
            // Only frees the session; no descriptor reads are issued by the shown calls.
            busy = false;
            handler.removeCallbacks(busyReset);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                      int status) {
            // A successful write of the OAD identify descriptor writes ZERO_VALUE to the
            // characteristic, carrying the getImageVersion exchange on. A failed descriptor write
            // of any kind reruns the current init step, which retries key notification during
            // init.
            BluetoothGattCharacteristic chr = descriptor.getCharacteristic();
            UUID uuid = chr.getUuid();
            busy = false;
            handler.removeCallbacks(busyReset);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (uuid.equals(OAD_IDENTIFY_CHAR_UUID)) {
                    chr.setValue(ZERO_VALUE);

                    writeCharacteristic(chr);
                } else if (uuid.equals(KEY_CHAR_UUID)) {
                    initFlags |= INIT_FLAG_OBSERVE_KEY;

                    if(!TallavoBLE.getInstance().isDeviceUpgrading(gatt.getDevice().getAddress())) {
                        runInitStep(gatt);
                    }
                }
            }else{
                if(!TallavoBLE.getInstance().isDeviceUpgrading(gatt.getDevice().getAddress())) {
                    runInitStep(gatt);
                }
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        }

        /**
         * Runs on the Timer thread every 20 ms and writes through the handle directly, not through
         * writeCharacteristic, so it ignores busy and schedules no busyReset; block write
         * callbacks still clear busy. A refused write leaves iBlocks and iBytes unchanged, so the
         * same block is sent again on the next tick.
         */
        public class OadTickTask extends TimerTask {

            @Override
            public void run() {
                oadProgress.mTick++;
                // The remaining estimate is (nBlocks - iBlocks) * 23 / 1200 plus 1; for example,
                // 2400 blocks left gives 47. mProgress is the fraction sent, 0.5 at half.
                oadProgress.mRemainTime = (oadProgress.nBlocks - oadProgress.iBlocks) * 23.0 / 1200;
                oadProgress.mRemainTime += 1;
                oadProgress.mProgress = oadProgress.iBlocks * 1.0 / oadProgress.nBlocks;

                if (oadActive) {
                    BluetoothGatt currentGatt = gatt;
                    if (currentGatt != null) {
                        if (oadProgress.iBlocks < oadProgress.nBlocks) {
                            oadActive = true;

                            // The block number goes low byte first, then 16 image bytes from
                            // iBytes, which advances in step with iBlocks. For example, block 258
                            // gives 0x02, 0x01.
                            blockBuffer[0] = (byte) (oadProgress.iBlocks & 0xFF);
                            blockBuffer[1] = (byte) ((oadProgress.iBlocks >> 8) & 0xFF);

                            System.arraycopy(firmwareBuffer, oadProgress.iBytes, blockBuffer, 2, 16);

                            if (currentGatt != null) {
                                BluetoothGattCharacteristic characteristic =
                                        currentGatt.getService(OAD_SERVICE_UUID).getCharacteristic(OAD_BLOCK_CHAR_UUID);

                                if (characteristic != null) {
                                    characteristic.setValue(blockBuffer);
                                    if (currentGatt.writeCharacteristic(characteristic)) {
                                        oadProgress.iBlocks++;
                                        oadProgress.iBytes += 16;
                                    }else{
                                        // A refused write fails the update only once the session
                                        // state is disconnected; otherwise it is retried.
                                        if(state == BluetoothProfile.STATE_DISCONNECTED){
                                            oadActive = false;
                                            handler.obtainMessage(MSG_FW_UPDATE_FAILED, sessionId, -1).sendToTarget();
                                        }
                                    }
                                }
                            }
                        } else {
                            // Every block has been sent, so the timer is stopped and success is
                            // posted.
                            oadActive = false;

                            if (oadTimer != null) {
                                oadTimer.cancel();
                                oadTimer.purge();
                                oadTimer = null;
                            }

                            if (oadTask != null) {
                                oadTask.cancel();
                                oadTask = null;
                            }

                            handler.obtainMessage(MSG_FW_UPDATE_SUCCESS, sessionId, -1).sendToTarget();
                        }
                    } else {
                        oadActive = false;
                        handler.obtainMessage(MSG_FW_UPDATE_FAILED, sessionId, -1).sendToTarget();
                    }

                    // Progress is posted every 20 ticks, about every 400 ms at the 20 ms period.
                    // The same OadProgressInfo object is sent each time and keeps changing on this
                    // thread.
                    if ((oadProgress.mTick % 20) == 0) {
                        handler.obtainMessage(MSG_FW_UPDATE_PROGRESS, sessionId, 0, oadProgress).sendToTarget();
                    }
                } else {
                    // After a stop or failure, the timer is cancelled on the first tick that finds
                    // oadActive cleared.
                    if (oadTimer != null) {
                        oadTimer.cancel();
                        oadTimer.purge();
                        oadTimer = null;
                    }

                    if (oadTask != null) {
                        oadTask.cancel();
                        oadTask = null;
                    }
                }
            }
        }
    }
}
