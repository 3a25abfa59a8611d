/*
 * Keeps one shared registry of BLE devices keyed by Bluetooth address. Each address maps to a
 * small string map holding its connection state, names, firmware and battery values, and pairing,
 * upgrading and deletion flags. connect and disconnect check the adapter, update the stored state,
 * call Liif7BleApi and then report the new state to the Handlers registered for that address. Each
 * report first stores a Message in pendingMessage and then calls updateHandlers with operation 0,
 * which sends a copy to each listener. Device ids given to Liif7BleApi are the hashCode of the
 * address string.
 */
package com.velvivio.tallavo.model.connect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.SparseArray;

import app.connect.handler.TallavoBleHandler;

import com.flyingwing.android.net.NetworkUtils;
import com.velvivio.tallavo.peldeza.bluetooth.le.Liif7BleApi;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class TallavoBLE {

    /**
     * The JVM initializes this holder class once, on the first call to getInstance, so the shared
     * instance is created lazily and without explicit locking.
     */
    public static final class InstanceHolder {
        public static final TallavoBLE instance = new TallavoBLE(null);
    }

    public static TallavoBLE getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * disconnect writes this value into a device's "reconnectCount" property, while connect can
     * reset that property to "0".
     */
    public int reconnectCountMax = 5;
    public int retryPeriodSecondsForReconnectCountReset = 500;
    /**
     * startScanTallavo clears this before each new scan, so it only holds results gathered since
     * the latest scan started.
     */
    public SparseArray<BluetoothDevice> foundDevices = new SparseArray<>();

    public static final int MSG_DEVICE_NEW_FW_AVAILABLE = 88;

    public static final int MSG_DEVICE_OAD_IMAGE_IDENTIFY = 5700;

    public static final int MSG_DEVICE_FW_UPDATE_SUCCESS = 5900;
    public static final int MSG_DEVICE_FW_UPDATE_FAILED = 6100;
    public static final int MSG_DEVICE_FW_UPDATE_CANCELLED = 6300;

    public static final int MSG_DEVICE_SET_NAME = 6200;
    public static final int MSG_DEVICE_FW_UPDATE_PROGRESS = 5800;
    public static final int MSG_DEVICE_SPEED_CHANGED = 5600;
    public static final int MSG_DEVICE_NICK_NAME_UPDATED = 5400;
    public static final int MSG_DEVICE_SPEED = 6000;
    public static final int MSG_DEVICE_RESET = 5500;

    /**
     * The numeric order matters because callers compare ranges. Values above STATE_DISCONNECTED
     * and below STATE_IDLE count as busy in isDeviceBusy and setDeviceState. Values above
     * STATE_CONNECTING count as connected in getConnectedDeviceAddress and
     * getConnectedDeviceHashId. Values at or above STATE_CONNECTING are treated as already in
     * progress by connect.
     */
    public static final int STATE_NOT_SUPPORTED = -5300;
    public static final int STATE_NOT_ENABLED = -5200;
    public static final int STATE_DISCONNECTING = -5000;
    public static final int STATE_DISCONNECTED = -5100;
    public static final int STATE_CONNECTING = 5000;
    public static final int STATE_CONNECTED = 5100;
    public static final int STATE_BUSY = 5200;
    public static final int STATE_BUSY_1 = 5101;
    public static final int STATE_BUSY_2 = 5102;
    public static final int STATE_BUSY_3 = 5103;
    public static final int STATE_BUSY_4 = 5104;
    public static final int STATE_BUSY_5 = 5105;
    public static final int STATE_IDLE = 5300;
    public static final int STATE_COMPLETE = 5301;
    public static final int STATE_COMPLETE_ALL_PROCESS = 5302;

    /**
     * This is the template for the next notification. Callers set it, then fill in what (a state
     * code) and arg1 (the address hashCode) before calling notifyDeviceListeners, which copies it
     * once per handler.
     */
    public Message pendingMessage;
    public Liif7BleApi liif7BleApi;
    /**
     * setDeviceState recomputes this from the state range. connect and disconnect set and clear it
     * directly around their API calls, so it reflects the latest operation on any device, not on
     * one device.
     */
    public boolean busy;

    public static SparseArray getFoundDevices(TallavoBLE ble) {
        return ble.foundDevices;
    }

    public SparseArray<BluetoothDevice> getFoundDevice() {
        return foundDevices;
    }

    public static Handler getBleHandler(TallavoBLE ble) {
        return ble.bleHandler;
    }

    public Handler bleHandler;

    /**
     * Maps an address to the Handlers that listen for that device. It is created on first use
     * inside updateHandlers and only changed there, under the instance lock.
     */
    public ArrayMap<String, List<Handler>> handlerMap;
    /**
     * The keys used in the per-device maps are "state", "name", "nick_name", "fw_version",
     * "battery_level", "reconnectCount", "isPreOperation", "deleted", "is_pairing" and
     * "is_upgrading". Every value is stored as a String, and states are parsed back with
     * Integer.parseInt.
     */
    public ArrayMap<String, ArrayMap<String, String>> deviceProperties = new ArrayMap<>();

    public static ArrayMap getDeviceProperties(TallavoBLE ble) {
        return ble.deviceProperties;
    }

    /**
     * Neither constructor sets up the API, the BLE handler or the handler map; initBleApi and
     * updateHandlers create these when they are first needed.
     */
    public TallavoBLE() {
    }

    public TallavoBLE(TallavoBleHandler handler) {
    }


    public boolean isBusy() {
        return busy;
    }

    public static boolean setBusy(TallavoBLE ble, boolean busy) {
        ble.busy = busy;
        return busy;
    }

    public static Message getPendingMessage(TallavoBLE ble) {
        return ble.pendingMessage;
    }

    public static Message setPendingMessage(TallavoBLE ble, Message message) {
        ble.pendingMessage = message;
        return message;
    }

    public Liif7BleApi getLiif7BleApi() {
        return liif7BleApi;
    }


    /**
     * Returns true only when the handler was newly added; registering the same Handler object
     * twice for one address returns false and leaves one entry.
     */
    public boolean putHandler(String address, Handler handler) {
        return updateHandlers(1, address, handler);
    }

    public boolean removeHandler(String address, Handler handler) {
        return updateHandlers(-1, address, handler);
    }

    /**
     * Needs pendingMessage to be set first, because updateHandlers sends copies of it rather than
     * taking a message argument.
     */
    public static void notifyDeviceListeners(TallavoBLE ble, String deviceAddress) {
        ble.updateHandlers(0, deviceAddress, null);
    }

    // operation: 0 notifies the handlers of the device, 1 adds a handler, -1 removes a handler
    public final synchronized boolean updateHandlers(int operation, String deviceAddress, Handler handler) {

        //initial instance
        if (handlerMap == null) {
            handlerMap = new ArrayMap<>();
        }
        // All three operations run under the instance lock, so registering, removing and notifying
        // never interleave. The caller's lock is reentrant, so connect and disconnect can call
        // this while they already hold it.
        List<Handler> handlers;
        boolean findHandler = false;

        switch (operation) {
            //notify
            case 0:
                handlers = handlerMap.get(deviceAddress);
                if (handlers != null) {
                    int size = handlers.size();

                    for (int x = 0; x < size; x++) {

                        Handler value = handlers.get(x);

                        if (value != null) {
                            // Message.obtain(pendingMessage) makes a fresh copy for each handler,
                            // because a single Message object can be queued on only one handler at
                            // a time. The result is true as soon as any one handler accepts its
                            // copy.
                            if (value.sendMessage(Message.obtain(pendingMessage))) {
                                findHandler = true;
                            }
                        }
                    }
                }
                return findHandler;
            //put
            case 1:
                handlers = handlerMap.get(deviceAddress);
                if (handlers == null) {
                    handlers = new ArrayList<>();
                    handlerMap.put(deviceAddress, handlers);
                }

                //if new item
                if (handlers.size() == 0) {
                    // An empty list cannot hold a duplicate, so the handler is added straight away
                    // and ArrayList.add returns true.
                    return handlers.add(handler);
                }

                //check if has this item.
                int size = handlers.size();
                // Checks for the same object by reference. For example, with two handlers A and B
                // and a new handler C, index 0 and index 1 do not match, and at index 1 (size - 1)
                // C is appended. If C were already A, the loop breaks at index 0 and the method
                // falls through to return false.
                for (int x = 0; x < size; x++) {
                    if (handler == handlers.get(x)) {
                        break;
                    }

                    if (x == size - 1) {
                        return handlers.add(handler);
                    }
                }
                break;
            //remove
            case -1:
                //remove if has handler
                handlers = handlerMap.get(deviceAddress);
                if (handlers != null) {
                    if (handlers.size() > 0) {
                        // ArrayList.remove(Object) drops only the first matching entry and reports
                        // whether one was found; an empty list for the address is left in the map.
                        return handlers.remove(handler);
                    }
                }
                break;
        }

        return false;
    }

    /**
     * Returns -1 when the address is empty or has no property record. Otherwise it returns the
     * address hashCode, the same id that connect puts into arg1 of its messages.
     */
    public int getDeviceHashId(String deviceAddress) {
        if (TextUtils.isEmpty(deviceAddress)) {
            return -1;
        }
        ArrayMap<String, String> deviceProperty = deviceProperties.get(deviceAddress);
        if (deviceProperty == null) {
            return -1;
        }
        return deviceAddress.hashCode();
    }

    //If not found return null
    public String getDeviceAddress(int deviceHashId) {

        // Reverses getDeviceHashId by hashing each known address and returning the first one whose
        // hashCode equals the id. This is a linear scan over every stored address.
        int size = deviceProperties.size();

        for (int x = 0; x < size; x++) {

            String devAddress = deviceProperties.keyAt(x);

            if ((devAddress != null) && (deviceHashId == devAddress.hashCode())) {
                return devAddress;
            }
        }

        return null;
    }

    public String getDeviceName(String deviceAddress) {

        if (TextUtils.isEmpty(deviceAddress)) {
            return null;
        }
        ArrayMap<String, String> deviceProperty = deviceProperties.get(deviceAddress);
        if (deviceProperty == null) {
            return null;
        }

        return deviceProperty.get("name");
    }

    public String getDeviceNickName(String deviceAddress) {

        if (TextUtils.isEmpty(deviceAddress)) {
            return null;
        }
        ArrayMap<String, String> deviceProperty = deviceProperties.get(deviceAddress);
        if (deviceProperty == null) {
            return null;
        }

        return deviceProperty.get("nick_name");
    }

    /**
     * A device with no record or no stored state reads as STATE_DISCONNECTED; a stored state is
     * parsed back from its String form.
     */
    public int getDeviceState(String deviceAddress) {
        if (TextUtils.isEmpty(deviceAddress)) {
            return STATE_DISCONNECTED;
        }
        ArrayMap<String, String> deviceProperty = deviceProperties.get(deviceAddress);
        if ((deviceProperty == null) || (TextUtils.isEmpty(deviceProperty.get("state")))) {
            return STATE_DISCONNECTED;

        } else {
            return Integer.parseInt(deviceProperty.get("state"));
        }
    }

    public boolean isDeviceBusy(String address) {
        int state = getDeviceState(address);
        // For example, CONNECTING (5000), CONNECTED (5100), BUSY_4 (5104) and DISCONNECTING
        // (-5000) give true. IDLE (5300), COMPLETE (5301), NOT_ENABLED (-5200) and DISCONNECTED
        // give false.
        return (state > STATE_DISCONNECTED) && (state < STATE_IDLE);
    }


    public String getConnectedDeviceAddress(int deviceHashId) {

        String deviceAddress = getDeviceAddress(deviceHashId);

        if (TextUtils.isEmpty(deviceAddress)) {
            return null;
        }

        ArrayMap<String, String> deviceProperty = deviceProperties.get(deviceAddress);

        // Requires a state strictly above STATE_CONNECTING. A device still at CONNECTING (5000) or
        // DISCONNECTING (-5000) yields null, while CONNECTED (5100) or IDLE (5300) yields the
        // address.
        if ((deviceProperty == null) || (TextUtils.isEmpty(deviceProperty.get("state"))) ||
                (Integer.parseInt(deviceProperty.get("state")) <= STATE_CONNECTING)) {
            return null;
        }

        return deviceAddress;
    }

    /**
     * For an address with no property record the id is -1, and it is passed on to the API as is.
     * The same applies to the other address-based API calls below.
     */
    public int getSpeed(String address) {
        if (liif7BleApi == null) {
            return -1;
        }
        int deviceHashId = getDeviceHashId(address);
        return liif7BleApi.getSpeed(deviceHashId);
    }

    public int startUpdateFirmware(String address, InputStream is) {
        if (liif7BleApi == null) {
            return -1;
        }

        int id = getDeviceHashId(address);

        return liif7BleApi.fwUpdate(id, is);
    }


    /**
     * Creates the API only once. The null check and the lock together stop two threads from each
     * building a Handler and an API instance.
     */
    public final synchronized void initBleApi(final Context context) {
        if (liif7BleApi == null) {
            // The Handler runs on the main looper with TallavoBleHandler as its callback, so
            // messages that Liif7BleApi posts to it are handled on the main thread.
            bleHandler = new Handler(Looper.getMainLooper(), new TallavoBleHandler(this, context));

            liif7BleApi = new Liif7BleApi(context.getApplicationContext(),
                    bleHandler);
        }
    }

    public void initDevice(String address) {
        if (liif7BleApi == null) {
            return;
        }

        int id = getDeviceHashId(address);

        liif7BleApi.initDevice(id);
    }

    public int getImageVersion(String address) {

        if (liif7BleApi == null) {
            return -1;
        }

        int id = getDeviceHashId(address);

        return liif7BleApi.getImageVersion(id);
    }

    public int setSpeedForOAD(String address) {
        if (liif7BleApi == null) {
            return -1;
        }

        int id = getDeviceHashId(address);

        return liif7BleApi.setSpeed(id, Liif7BleApi.SPEED_VALUE_OAD);
    }

    public int stopUpdateFirmware(String address) {
        if (liif7BleApi == null) {
            return -1;
        }

        int id = getDeviceHashId(address);

        return liif7BleApi.stopFwUpdate(id);
    }

    /**
     * Takes a device id directly rather than an address, so the caller must already have the
     * hashCode-based id.
     */
    public int updateTallavoNickname(int devId, String nickName) {
        if (liif7BleApi == null) {
            return -1;
        }
        return liif7BleApi.setName(devId, nickName);

    }

    public int refreshDeviceNickName(String address) {
        if (liif7BleApi == null) {
            return -1;
        }

        int id = getDeviceHashId(address);

        return liif7BleApi.getName(id);
    }

    /**
     * Both the firmware version and the battery level are read only from the stored properties;
     * neither method queries the device.
     */
    public String getFwVersion(String deviceAddress) {
        if (TextUtils.isEmpty(deviceAddress)) {
            return null;
        }

        ArrayMap<String, String> deviceProperty = deviceProperties.get(deviceAddress);

        return deviceProperty == null ? null : deviceProperty.get("fw_version");
    }

    public String getBatteryLevel(String deviceAddress) {
        if (TextUtils.isEmpty(deviceAddress)) {
            return null;
        }

        ArrayMap<String, String> deviceProperty = deviceProperties.get(deviceAddress);

        return deviceProperty == null ? null : deviceProperty.get("battery_level");
    }


    public int resetTallavo(String broadcastAddress) {
        if (liif7BleApi == null) {
            return -1;
        }
        int deviceHashId = getDeviceHashId(broadcastAddress);
        return liif7BleApi.resetDevice(deviceHashId);
    }

    /**
     * Passes the device id straight to the API.
     */
    public int getAlarmData(int deviceId) {
        return liif7BleApi.getAlarm(deviceId);
    }

    public int cleanHistoryRecord(int deviceHashId) {
        if (liif7BleApi == null) {
            return -1;
        }

        return liif7BleApi.cleanHistoryRecord(deviceHashId);
    }

    public int cleanUpTallavoAlarms(int deviceHashId) {
        if (liif7BleApi == null) {
            return -1;
        }

        return liif7BleApi.cleanAlarm(deviceHashId);
    }

    /**
     * Chooses one of several paths from the adapter status and the stored state, and reports each
     * outcome to listeners as a state code in what with the address hashCode in arg1. The API
     * calls treat a return value of 0 as success. doNotConnectIfBusy turns a stored CONNECTING
     * into a reconnect and a stored IDLE into a time sync. resetReconnectCount clears
     * "reconnectCount", and autoConnect is stored as "isPreOperation".
     */
    public synchronized void connect(Context context, String address, String name, boolean autoConnect, boolean doNotConnectIfBusy, boolean resetReconnectCount, boolean donotAutoDisconnect) {
        int stateToSend;
        Message messageToSend;

        // checkBluetoothAddress accepts only the upper-case "XX:XX:XX:XX:XX:XX" form. An invalid
        // address returns without creating a record or notifying.
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            return;
        }

        ArrayMap<String, String> deviceProperty = deviceProperties.get(address);

        // A record is created before any check, so even an unsupported or disabled adapter leaves
        // a stored state for this address.
        if (deviceProperty == null) {

            deviceProperty = new ArrayMap<>();
            deviceProperties.put(address, deviceProperty);
        }

        BluetoothAdapter mBluetoothAdapter = NetworkUtils.getBluetoothAdapter(context.getApplicationContext());

        if ((mBluetoothAdapter == null)
                || (!NetworkUtils.isBluetoothLeSupported(context.getApplicationContext()))) {
            //change connection state
            stateToSend = STATE_NOT_SUPPORTED;
            deviceProperty.put("state", Integer.toString(stateToSend));

            messageToSend = Message.obtain();

            // The message is registered as pending before its fields are filled in. This works
            // because pendingMessage refers to the same object that is filled in before
            // notifyDeviceListeners copies it.
            setPendingMessage(this, messageToSend);

            messageToSend.what = stateToSend;
            messageToSend.arg1 = address.hashCode();

            notifyDeviceListeners(this, address);
            return;
        }

        // A record flagged as deleted ends the call with no state change and no notification.
        if ("1".equals(deviceProperty.get("deleted"))) {
            return;
        }

        // This runs before the adapter-enabled check, so the upgrading flag is set even when the
        // connection attempt stops there.
        if (donotAutoDisconnect) {
            setDeviceIsUpgrading(address);
        }

        if (!mBluetoothAdapter.isEnabled()) {
            //change connection state
            stateToSend = STATE_NOT_ENABLED;

            deviceProperty.put("state", Integer.toString(stateToSend));

            messageToSend = Message.obtain();

            setPendingMessage(this, messageToSend);

            messageToSend.what = stateToSend;
            messageToSend.arg1 = address.hashCode();

            notifyDeviceListeners(this, address);

            return;
        }

        // Ensures liif7BleApi exists, since the branches below call it without a null check.
        initBleApi(context);

        int deviceId = address.hashCode();

        if (!TextUtils.isEmpty(name)) {
            deviceProperty.put("name", name);
        }
        deviceProperty.put("isPreOperation", (autoConnect) ? "1" : "0");
        String deviceState;

        // This branch covers any stored state of CONNECTING or higher. Negative states such as
        // DISCONNECTED or NOT_ENABLED, and a missing state, fall through to a fresh connect
        // attempt.
        if (!TextUtils.isEmpty(deviceState = deviceProperty.get("state"))
                && (Integer.parseInt(deviceState) >= STATE_CONNECTING)) {

            // For a connect that is already in progress, the code drops the link and starts again.
            // It stores DISCONNECTED first, so if disconnect fails the device is left disconnected
            // and nothing is sent. A successful reconnect start stores CONNECTING without
            // notifying.
            if ((Integer.parseInt(deviceState) == STATE_CONNECTING) && doNotConnectIfBusy) {
                stateToSend = STATE_DISCONNECTED;

                deviceProperty.put("state", Integer.toString(stateToSend));

                if (resetReconnectCount) {
                    deviceProperty.put("reconnectCount", "0");
                }

                if (liif7BleApi.disconnect(address) != 0) {
                    return;
                }

                stateToSend = STATE_CONNECTING;
                deviceProperty.put("state", Integer.toString(stateToSend));

                // Only a failed connect is reported here; a successful start leaves listeners to
                // learn of progress from later messages.
                if (liif7BleApi.connect(address) != 0) {
                    stateToSend = STATE_DISCONNECTED;
                    deviceProperty.put("state", Integer.toString(stateToSend));

                    messageToSend = Message.obtain();
                    setPendingMessage(this, messageToSend);

                    messageToSend.what = stateToSend;
                    messageToSend.arg1 = deviceId;

                    notifyDeviceListeners(this, address);
                }
                return;
            }
            // For an idle device, the code marks itself busy with BUSY_4 and sends the current
            // time in milliseconds to the device. If setTime fails, the busy flag and IDLE state
            // are restored silently.
            if ((Integer.parseInt(deviceState) == STATE_IDLE) && doNotConnectIfBusy) {

                setBusy(this, true);

                stateToSend = STATE_BUSY_4;

                deviceProperty.put("state", Integer.toString(stateToSend));


                if (liif7BleApi.setTime(deviceId, System.currentTimeMillis()) != 0) {
                    setBusy(this, false);
                    deviceProperty.put("state", Integer.toString(STATE_IDLE));

                } else {
                    messageToSend = Message.obtain();
                    setPendingMessage(this, messageToSend);

                    messageToSend.what = stateToSend;
                    messageToSend.arg1 = deviceId;
                    notifyDeviceListeners(this, address);
                }

                return;
            }
            //report the current state again
            messageToSend = Message.obtain();

            setPendingMessage(this, messageToSend);

            // Any other state at or above CONNECTING, such as CONNECTED (5100), is sent back
            // unchanged so the listener learns the current state without a new API call.
            messageToSend.what = Integer.parseInt(deviceState);
            messageToSend.arg1 = deviceId;

            notifyDeviceListeners(this, address);

            return;
        }

        // The device has no active state here, so a fresh connect is attempted. Listeners get
        // CONNECTING when the API accepts the request and DISCONNECTED, with busy cleared, when it
        // does not.
        setBusy(this, true);

        stateToSend = STATE_CONNECTING;

        if (resetReconnectCount) {
            deviceProperty.put("reconnectCount", "0");
        }

        int m = liif7BleApi.connect(address);

        messageToSend = Message.obtain();
        setPendingMessage(this, messageToSend);

        if (m != 0) {
            setBusy(this, false);

            deviceProperty.put("state", Integer.toString(STATE_DISCONNECTED));


            messageToSend.what = STATE_DISCONNECTED;

        } else {
            deviceProperty.put("state", Integer.toString(stateToSend));

            messageToSend.what = stateToSend;
        }


        messageToSend.arg1 = deviceId;

        notifyDeviceListeners(this, address);
    }

    /**
     * Sets both autoConnect and doNotConnectIfBusy, so an in-progress connect is restarted and an
     * idle device gets a time sync instead of a repeat state report.
     */
    public void connectForce(Context context, String address, String name, boolean donotAutoDisconnect) {
        connect(context, address, name, true, true, true, donotAutoDisconnect);
    }


    /**
     * Stores "isPreOperation" as "0" and never restarts or syncs, so a device that is already
     * active just has its state reported again.
     */
    public void connectNotPreOperation(Context context, String address, String name, boolean donotAutoDisconnect) {
        connect(context, address, name, false, false, true, donotAutoDisconnect);
    }

    /**
     * Stores "isPreOperation" as "1" but leaves an existing connection as it is, only reporting
     * its stored state.
     */
    public void connect(Context context, String address, String name, boolean donotAutoDisconnect) {
        connect(context, address, name, true, false, true, donotAutoDisconnect);
    }

    /**
     * Returns silently when the address is invalid, Bluetooth LE is unavailable or disabled, or
     * the API has not been created.
     */
    public synchronized void disconnect(Context context, String address) {
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            return;
        }

        BluetoothAdapter mBluetoothAdapter = NetworkUtils.getBluetoothAdapter(context.getApplicationContext());

        if ((mBluetoothAdapter == null)
                || (!NetworkUtils.isBluetoothLeSupported(context.getApplicationContext()))) {

            return;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            return;
        }

        if (liif7BleApi == null) {
            return;
        }

        ArrayMap<String, String> deviceProperty = deviceProperties.get(address);
        int stateToSend;
        Message messageToSend;

        int m;
        if (deviceProperty != null) {

            setBusy(this, true);
            stateToSend = STATE_DISCONNECTING;

            deviceProperty.put("state", Integer.toString(stateToSend));
            // Setting the reconnect count to reconnectCountMax, 5 by default, marks the reconnect
            // allowance as used up for this device.
            deviceProperty.put("reconnectCount", Integer.toString(reconnectCountMax));

            messageToSend = Message.obtain();
            setPendingMessage(this, messageToSend);

            messageToSend.what = stateToSend;
            messageToSend.arg1 = address.hashCode();

            notifyDeviceListeners(this, address);
        }

        // The API is asked to disconnect even when no property record exists; in that case nothing
        // is stored or reported.
        m = liif7BleApi.disconnect(address);

        // Only a return value of 0 moves the state on to DISCONNECTED and clears busy. On failure
        // the device stays at DISCONNECTING with busy still set.
        if ((m == 0) && (deviceProperty != null)) {

            setBusy(this, false);
            stateToSend = STATE_DISCONNECTED;

            deviceProperty.put("state", Integer.toString(stateToSend));

            messageToSend = Message.obtain();
            setPendingMessage(this, messageToSend);

            messageToSend.what = stateToSend;
            messageToSend.arg1 = address.hashCode();

            notifyDeviceListeners(this, address);
        }
    }

    /**
     * Runs the same checks, state updates, API call and notifications as disconnect.
     */
    public synchronized void disconnectandclose(Context context, String address) {
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            return;
        }

        BluetoothAdapter mBluetoothAdapter = NetworkUtils.getBluetoothAdapter(context.getApplicationContext());

        if ((mBluetoothAdapter == null)
                || (!NetworkUtils.isBluetoothLeSupported(context.getApplicationContext()))) {

            return;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            return;
        }

        if (liif7BleApi == null) {
            return;
        }

        ArrayMap<String, String> deviceProperty = deviceProperties.get(address);
        int stateToSend;
        Message messageToSend;

        int m;
        if (deviceProperty != null) {

            setBusy(this, true);
            stateToSend = STATE_DISCONNECTING;

            deviceProperty.put("state", Integer.toString(stateToSend));
            deviceProperty.put("reconnectCount", Integer.toString(reconnectCountMax));

            messageToSend = Message.obtain();
            setPendingMessage(this, messageToSend);

            messageToSend.what = stateToSend;
            messageToSend.arg1 = address.hashCode();

            notifyDeviceListeners(this, address);
        }

        m = liif7BleApi.disconnect(address);

        if ((m == 0) && (deviceProperty != null)) {

            setBusy(this, false);
            stateToSend = STATE_DISCONNECTED;

            deviceProperty.put("state", Integer.toString(stateToSend));

            messageToSend = Message.obtain();
            setPendingMessage(this, messageToSend);

            messageToSend.what = stateToSend;
            messageToSend.arg1 = address.hashCode();

            notifyDeviceListeners(this, address);
        }
    }

    /**
     * Creates the API on first use from this Context and returns it, so unlike getLiif7BleApi it
     * does not return null once it has run.
     */
    public Liif7BleApi obtainLiif7BleApi(Context context) {
        initBleApi(context);
        return liif7BleApi;
    }


    public int startScanTallavo() {
        if (liif7BleApi == null) {
            return -1;
        }
        // Clearing before scan means callers see an empty list until new results arrive, even if
        // starting the scan then fails.
        foundDevices.clear();
        return liif7BleApi.scan();
    }


    public int stopScanTallavo() {
        if (liif7BleApi == null) {
            return -1;
        }
        return liif7BleApi.stopScan();
    }


    public void setReconnectCountMax(int reconnectCountMax) {
        this.reconnectCountMax = reconnectCountMax;
    }

    public int getReconnectCountMax() {
        return reconnectCountMax;
    }

    public int getRetryPeriodSecondsForReconnectCountReset() {
        return retryPeriodSecondsForReconnectCountReset;
    }

    public void setRetryPeriodSecondsForReconnectCountReset(int retryPeriodSecondsForReconnectCountReset) {
        this.retryPeriodSecondsForReconnectCountReset = retryPeriodSecondsForReconnectCountReset;
    }

    /**
     * Uses the same connected test as getConnectedDeviceAddress, a state above STATE_CONNECTING,
     * and returns -1 when the device is unknown or not connected.
     */
    public int getConnectedDeviceHashId(String deviceAddress) {

        if (TextUtils.isEmpty(deviceAddress)) {
            return -1;
        }

        ArrayMap<String, String> deviceProperty = deviceProperties.get(deviceAddress);

        if ((deviceProperty == null) || (TextUtils.isEmpty(deviceProperty.get("state"))) ||
                (Integer.parseInt(deviceProperty.get("state")) <= STATE_CONNECTING)) {
            return -1;
        }

        return deviceAddress.hashCode();
    }

    /**
     * Creates a record for an unknown address, so a name can be stored before the first connect; a
     * null deviceName is stored as is.
     */
    public boolean setDeviceName(String address, String deviceName) {
        if (TextUtils.isEmpty(address)) {
            return false;
        }

        ArrayMap<String, String> deviceProperty = deviceProperties.get(address);

        if (deviceProperty == null) {

            deviceProperty = new ArrayMap<>();
            deviceProperties.put(address, deviceProperty);
        }
        deviceProperty.put("name", deviceName);
        return true;
    }

    /**
     * Creates the record if needed and recomputes busy from the new state: for example, 5104
     * (BUSY_4) sets busy to true, and 5300 (IDLE) clears it. With autoNotify the change is sent to
     * listeners in the same form connect uses.
     */
    public boolean setDeviceState(String address, int state, boolean autoNotify) {
        if (TextUtils.isEmpty(address)) {
            return false;
        }

        ArrayMap<String, String> deviceProperty = deviceProperties.get(address);


        if (deviceProperty == null) {

            deviceProperty = new ArrayMap<>();
            deviceProperties.put(address, deviceProperty);
        }

        setBusy(this, (state > STATE_DISCONNECTED) && (state < STATE_IDLE));

        deviceProperty.put("state", Integer.toString(state));

        if (autoNotify) {
            int deviceId = address.hashCode();

            Message messageToSend = Message.obtain();
            setPendingMessage(this, messageToSend);

            messageToSend.what = state;
            messageToSend.arg1 = deviceId;

            notifyDeviceListeners(this, address);
        }

        return true;
    }

    /**
     * Sets the deleted flag on the record and then drops it from the registry, so later lookups
     * treat the address as unknown and a later connect creates a new record.
     */
    public void removeDeviceFromArry(String address) {
        ArrayMap<String, String> deviceProperty = deviceProperties.get(address);

        if (deviceProperty != null) {
            deviceProperty.put("deleted", "1");
            deviceProperties.remove(address);
        }
    }


    /**
     * Only changes a device that already has a record; an unknown address is ignored. The
     * upgrading setters below follow the same rule.
     */
    public void setDeviceIsPairing(String address) {
        if (TextUtils.isEmpty(address)) {
            return;
        }

        ArrayMap<String, String> deviceProperty = deviceProperties.get(address);

        if (deviceProperty == null) {
            return;
        }
        deviceProperty.put("is_pairing", "1");
    }

    public void setDeviceNotPairing(String address) {
        if (TextUtils.isEmpty(address)) {
            return;
        }

        ArrayMap<String, String> deviceProperty = deviceProperties.get(address);

        if (deviceProperty == null) {
            return;
        }
        deviceProperty.put("is_pairing", "0");
    }

    /**
     * Only the exact value "1" counts as pairing; a missing record or flag gives false.
     */
    public boolean isDevicePairing(String address) {

        if (TextUtils.isEmpty(address)) {
            return false;
        }

        ArrayMap<String, String> deviceProperty = deviceProperties.get(address);

        if (deviceProperty == null) {
            return false;
        }

        return "1".equals(deviceProperty.get("is_pairing"));
    }

    public void setDeviceIsUpgrading(String address) {
        if (TextUtils.isEmpty(address)) {
            return;
        }

        ArrayMap<String, String> deviceProperty = deviceProperties.get(address);

        if (deviceProperty == null) {
            return;
        }
        deviceProperty.put("is_upgrading", "1");
    }

    public void setDeviceIsNotUpgrading(String address) {
        if (TextUtils.isEmpty(address)) {
            return;
        }

        ArrayMap<String, String> deviceProperty = deviceProperties.get(address);

        //if not found previous record
        if (deviceProperty == null) {
            return;
        }

        deviceProperty.put("is_upgrading", "0");
    }

    /**
     * Returns true only when "is_upgrading" is "1"; connect sets it when donotAutoDisconnect is
     * passed.
     */
    public boolean isDeviceUpgrading(String address) {

        if (TextUtils.isEmpty(address)) {
            return false;
        }

        ArrayMap<String, String> deviceProperty = deviceProperties.get(address);

        if (deviceProperty == null) {
            return false;
        }

        return "1".equals(deviceProperty.get("is_upgrading"));
    }
}
