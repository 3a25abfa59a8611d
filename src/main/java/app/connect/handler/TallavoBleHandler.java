/*
 * Dispatches BLE messages from Liif7BleApi in a synchronized callback: most cases resolve a device
 * address from msg.arg1, look up that device's string property map in TallavoBLE and update keys
 * such as state, init_done, nick_name, battery_level or fw_version. Before listeners are notified,
 * a Message.obtain copy is stored as ble's pending message, because the Looper recycles msg once
 * this callback returns. Follow-up work (reconnect, final completion state, rename, firmware
 * prompt) is posted with a delay on the main looper or on ble's own handler and reads the same
 * property map later. History data and key events skip the listeners and go out as broadcasts
 * instead.
 */
package app.connect.handler;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.flyingwing.android.util.Utils;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.model.connect.TallavoBLE;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.peldeza.bluetooth.le.Liif7BleApi;
import com.velvivio.tallavo.receiver.TallavoBLEReceiver;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns BLE message codes into per-device property updates, pending messages and listener
 * notifications, or broadcasts to TallavoBLEReceiver.
 */
public class TallavoBleHandler implements Handler.Callback {

	/**
	 * Holds, through TallavoBLE's static accessors, the found-device map, the per-device property
	 * maps, the busy flag and the pending message that the cases read or write.
	 */
	public final TallavoBLE ble;
	public final Context context;
	/**
	 * One Intent is reused for every broadcast, so each path sets all three extras. msg_arg1 is an
	 * int in cases MSG_HISTORY_DATA and MSG_KEY but an address string in the
	 * MSG_DEVICE_NEW_FW_AVAILABLE broadcast.
	 */
	public Intent intent;

	public TallavoBleHandler(TallavoBLE ble, Context context) {
		this.ble = ble;
		this.context = context;
		// Explicit intent addressed to TallavoBLEReceiver, so every broadcast from this handler is
		// delivered to that receiver class.
		intent = new Intent(context, TallavoBLEReceiver.class);
	}

	@Override
	synchronized public boolean handleMessage(Message msg) {

		String address;
		ArrayMap<String, String> properties = null;

		// Negative codes skip the switch: a copy is stored with its what unchanged and listeners
		// for the connected device at arg1 are told, with no property change and busy left as it
		// is.
		if (msg.what < 0) {
			TallavoBLE.setPendingMessage(ble, Message.obtain(msg));
			TallavoBLE.notifyDeviceListeners(ble, ble.getConnectedDeviceAddress(msg.arg1));
			return false;
		}

		// Except MSG_FW_VERSION and the default, every case that notifies rewrites what to the
		// matching TallavoBLE state or message code (MSG_ALARM_SET to STATE_COMPLETE_ALL_PROCESS,
		// MSG_SPEED to MSG_DEVICE_SPEED, and so on). A device without properties clears busy and
		// stops.
		switch (msg.what) {
			case Liif7BleApi.MSG_FOUND_DEVICE:
				BluetoothDevice device = (BluetoothDevice) msg.obj;
				// Keyed by the hash code of the address string, so finding the same device again
				// replaces its entry; no listener is notified and busy is untouched.
				TallavoBLE.getFoundDevices(ble).put(device.getAddress().hashCode(), device);
				break;

			case Liif7BleApi.MSG_HISTORY_DATA:
				address = ble.getConnectedDeviceAddress(msg.arg1);
				// History data is forwarded, as a broadcast, only when the device has properties;
				// listeners are not notified and the pending message is not changed.
				if (TallavoBLE.getDeviceProperties(ble).get(address) == null) {
					TallavoBLE.setBusy(ble, false);
					break;
				}
				// msg.obj must be a List that is also Serializable, or the cast when adding the
				// extra throws.
				List obj = (List) msg.obj;
				intent.putExtra("msg_what", Liif7BleApi.MSG_HISTORY_DATA);
				intent.putExtra("msg_arg1", msg.arg1);
				intent.putExtra("msg_obj", (Serializable) obj);
				context.sendBroadcast(intent);
				break;

			case Liif7BleApi.MSG_DEVICE_CONNECT_FAILED:
			case Liif7BleApi.MSG_DEVICE_DISCONNECTED:
				// Connect failure and disconnect share this path and reach listeners under the
				// same STATE_DISCONNECTED code; busy is cleared before the lookup, so even an
				// unknown device releases it.
				TallavoBLE.setBusy(ble, false);
				// Resolved with getDeviceAddress, unlike the other arg1 cases, which use
				// getConnectedDeviceAddress.
				address = ble.getDeviceAddress(msg.arg1);
				properties = (ArrayMap<String, String>) TallavoBLE.getDeviceProperties(ble).get(address);
				if (properties == null) {
					break;
				}
				properties.put("state", Integer.toString(TallavoBLE.STATE_DISCONNECTED));

				TallavoBLE.setPendingMessage(ble, Message.obtain(msg));
				TallavoBLE.getPendingMessage(ble).what = TallavoBLE.STATE_DISCONNECTED;
				TallavoBLE.notifyDeviceListeners(ble, address);

				// connect this disconnected tallavo again if it is not deleted yet
				final ArrayMap<String, String> reconnectProps = properties;
				final String reconnectAddress = address;
				// The checks run when the delay ends, so a delete, pairing or upgrade within 2000
				// ms stops the reconnect. reconnectProps is the same map, so later changes are
				// seen.
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					public void run() {
						if ("1".equals(reconnectProps.get("deleted"))) {
							return; // stop if deleted
						}
						if (ble.isDevicePairing(reconnectAddress) || ble.isDeviceUpgrading(reconnectAddress)) {
							return;
						}
						// isPreOperation counts as true only for the string "1", so a missing key
						// gives false; the name is passed as stored and may be null.
						ble.connect(context, reconnectAddress, reconnectProps.get("name"), "1".equals(reconnectProps.get("isPreOperation")), false, false, false);
					}
				}, 2000);

				break;

			case Liif7BleApi.MSG_DEVICE_CONNECTED:
				// Here the address arrives as a String in msg.obj rather than through arg1.
				address = (String) msg.obj;
				properties = (ArrayMap<String, String>) TallavoBLE.getDeviceProperties(ble).get(address);
				if (properties == null) {
					break;
				}
				properties.put("state", Integer.toString(TallavoBLE.STATE_CONNECTED));
				// A successful connect resets reconnectCount and retryStatus to "0"; nothing in
				// this handler increments them.
				properties.put("reconnectCount", "0");
				properties.put("retryStatus", "0");
				TallavoBLE.setPendingMessage(ble, Message.obtain(msg));
				TallavoBLE.getPendingMessage(ble).what = TallavoBLE.STATE_CONNECTED;
				TallavoBLE.notifyDeviceListeners(ble, address);
				break;

			case Liif7BleApi.MSG_DISCOVERED_SERVICED:
				address = ble.getConnectedDeviceAddress(msg.arg1);
				properties = (ArrayMap<String, String>) TallavoBLE.getDeviceProperties(ble).get(address);
				if (properties == null) {
					TallavoBLE.setBusy(ble, false);
					break;
				}
				// Not upgrading: initialise the device. Upgrading: mark init done with
				// STATE_COMPLETE, then STATE_COMPLETE_ALL_PROCESS after 2000 ms.
				if (!ble.isDeviceUpgrading(address)) {
					// Listeners are not notified in this branch and the state key is not changed.
					ble.initDevice(address);
				} else {
					TallavoBLE.setPendingMessage(ble, Message.obtain(msg));
					TallavoBLE.getPendingMessage(ble).what = TallavoBLE.STATE_COMPLETE;
					TallavoBLE.notifyDeviceListeners(ble, address);
					properties.put("init_done", "1");
					properties.put("state", Integer.toString(TallavoBLE.STATE_COMPLETE));
					if (ble.isDeviceUpgrading(address)) {
						final ArrayMap<String, String> completeProps = properties;
						final String completeAddress = address;
						// Copied now because msg is recycled before the runnable fires two seconds
						// later.
						final Message completeMessage = Message.obtain(msg);
						// Posted on ble's own handler; STATE_COMPLETE is set now and replaced by
						// STATE_COMPLETE_ALL_PROCESS when this fires, so listeners get two
						// notifications 2000 ms apart.
						TallavoBLE.getBleHandler(ble).postDelayed(new Runnable() {
							public void run() {
								completeProps.put("state", Integer.toString(TallavoBLE.STATE_COMPLETE_ALL_PROCESS));
								ble.pendingMessage = completeMessage;
								ble.pendingMessage.what = TallavoBLE.STATE_COMPLETE_ALL_PROCESS;
								TallavoBLE.notifyDeviceListeners(ble, completeAddress);
							}
						}, 2000);
					}
				}
				break;

			case Liif7BleApi.MSG_INIT_DONE:
				address = ble.getConnectedDeviceAddress(msg.arg1);
				properties = (ArrayMap<String, String>) TallavoBLE.getDeviceProperties(ble).get(address);
				if (properties == null) {
					TallavoBLE.setBusy(ble, false);
					break;
				}
				TallavoBLE.setPendingMessage(ble, Message.obtain(msg));
				TallavoBLE.getPendingMessage(ble).what = TallavoBLE.STATE_COMPLETE;
				// Listeners are told before init_done and state are written, so during the notify
				// the map still holds the previous state; MSG_ALARM_SET writes first.
				TallavoBLE.notifyDeviceListeners(ble, address);
				properties.put("init_done", "1");
				properties.put("state", Integer.toString(TallavoBLE.STATE_COMPLETE));
				// Three outcomes: upgrading gets the delayed STATE_COMPLETE_ALL_PROCESS, pairing
				// without upgrading stops at STATE_COMPLETE, and a plain connect goes on to the
				// rename.
				if (ble.isDevicePairing(address) || ble.isDeviceUpgrading(address)) {
					if (ble.isDeviceUpgrading(address)) {
						final ArrayMap<String, String> completeProps = properties;
						final String completeAddress = address;
						final Message completeMessage = Message.obtain(msg);
						TallavoBLE.getBleHandler(ble).postDelayed(new Runnable() {
							@Override
							public void run() {
								completeProps.put("state", Integer.toString(TallavoBLE.STATE_COMPLETE_ALL_PROCESS));
								ble.pendingMessage = completeMessage;
								ble.pendingMessage.what = TallavoBLE.STATE_COMPLETE_ALL_PROCESS;
								TallavoBLE.notifyDeviceListeners(ble, completeAddress);
							}
						}, 2000);
					}
				} else {
					String name = properties.get("name");
					ble.getDeviceNickName(address);
					// The stored name is written back to the device only when it is non-empty; the
					// hash id for the address is looked up when the runnable fires, 3000 ms later.
					if (!TextUtils.isEmpty(name)) {
						// rename the tallavo after a delay
						Handler bleHandler = TallavoBLE.getBleHandler(ble);
						final String renameAddress = address;
						bleHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								ble.updateTallavoNickname(ble.getDeviceHashId(renameAddress), name);
							}
						}, 3000);
					}
				}
				break;
			case Liif7BleApi.MSG_NAME:
				// Unlike the other cases, the address is not kept, since nothing here notifies
				// listeners.
				properties = (ArrayMap<String, String>) TallavoBLE.getDeviceProperties(ble).get(ble.getConnectedDeviceAddress(msg.arg1));
				if (properties == null) {
					TallavoBLE.setBusy(ble, false);
					break;
				}
				// Stores the reported name trimmed, e.g. "  Box 1 " becomes "Box 1"; a null obj
				// stores an empty string, and no listener is notified.
				properties.put("nick_name", msg.obj != null ? msg.obj.toString().trim() : "");
				break;
			case Liif7BleApi.MSG_KEY:
				// Key events are broadcast without a property lookup, so they go out even for
				// unknown devices and never touch busy.
				intent.putExtra("msg_what", msg.what);
				intent.putExtra("msg_arg1", msg.arg1);
				intent.putExtra("msg_obj", (Serializable) msg.obj);
				context.sendBroadcast(intent);
				break;
			case Liif7BleApi.MSG_ALARM_SET:
				address = ble.getConnectedDeviceAddress(msg.arg1);
				properties = (ArrayMap<String, String>) TallavoBLE.getDeviceProperties(ble).get(address);
				if (properties == null) {
					TallavoBLE.setBusy(ble, false);
					break;
				}
				// State is written before listeners are notified, so they see
				// STATE_COMPLETE_ALL_PROCESS in the map.
				properties.put("state", Integer.toString(TallavoBLE.STATE_COMPLETE_ALL_PROCESS));
				TallavoBLE.setPendingMessage(ble, Message.obtain(msg));
				TallavoBLE.getPendingMessage(ble).what = TallavoBLE.STATE_COMPLETE_ALL_PROCESS;
				TallavoBLE.notifyDeviceListeners(ble, address);
				break;
			// This case and SPEED_CHANGED, DEVICE_RESET, OAD_IMAGE_IDENTIFY and the four FW_UPDATE
			// cases change no properties and leave busy as it is; they only forward a copy under
			// the mapped TallavoBLE code.
			case Liif7BleApi.MSG_SPEED:
				address = ble.getConnectedDeviceAddress(msg.arg1);
				properties = (ArrayMap<String, String>) TallavoBLE.getDeviceProperties(ble).get(address);
				if (properties == null) {
					TallavoBLE.setBusy(ble, false);
					break;
				}
				TallavoBLE.setPendingMessage(ble, Message.obtain(msg));
				TallavoBLE.getPendingMessage(ble).what = TallavoBLE.MSG_DEVICE_SPEED;
				TallavoBLE.notifyDeviceListeners(ble, address);
				break;
			case Liif7BleApi.MSG_BATTERY:
				address = ble.getConnectedDeviceAddress(msg.arg1);
				properties = (ArrayMap<String, String>) TallavoBLE.getDeviceProperties(ble).get(address);
				if (properties == null) {
					TallavoBLE.setBusy(ble, false);
					break;
				}
				// Battery level comes from arg2 and is stored as a decimal string, e.g. arg2 = 85
				// stores "85"; listeners are not notified.
				properties.put("battery_level", String.valueOf(msg.arg2));
				break;
			case Liif7BleApi.MSG_SPEED_CHANGED:
				address = ble.getConnectedDeviceAddress(msg.arg1);
				properties = (ArrayMap<String, String>) TallavoBLE.getDeviceProperties(ble).get(address);
				if (properties == null) {
					TallavoBLE.setBusy(ble, false);
					break;
				}
				TallavoBLE.setPendingMessage(ble, Message.obtain(msg));
				TallavoBLE.getPendingMessage(ble).what = TallavoBLE.MSG_DEVICE_SPEED_CHANGED;
				TallavoBLE.notifyDeviceListeners(ble, address);
				break;
			case Liif7BleApi.MSG_DEVICE_RESET:
				address = ble.getConnectedDeviceAddress(msg.arg1);
				properties = (ArrayMap<String, String>) TallavoBLE.getDeviceProperties(ble).get(address);
				if (properties == null) {
					TallavoBLE.setBusy(ble, false);
					break;
				}
				TallavoBLE.setPendingMessage(ble, Message.obtain(msg));
				TallavoBLE.getPendingMessage(ble).what = TallavoBLE.MSG_DEVICE_RESET;
				TallavoBLE.notifyDeviceListeners(ble, address);
				break;
			case Liif7BleApi.MSG_OAD_IMAGE_IDENTIFY:
				address = ble.getConnectedDeviceAddress(msg.arg1);
				properties = (ArrayMap<String, String>) TallavoBLE.getDeviceProperties(ble).get(address);
				if (properties == null) {
					TallavoBLE.setBusy(ble, false);
					break;
				}
				TallavoBLE.setPendingMessage(ble, Message.obtain(msg));
				TallavoBLE.getPendingMessage(ble).what = TallavoBLE.MSG_DEVICE_OAD_IMAGE_IDENTIFY;
				TallavoBLE.notifyDeviceListeners(ble, address);
				break;
			case Liif7BleApi.MSG_FW_UPDATE_PROGRESS:
				address = ble.getConnectedDeviceAddress(msg.arg1);
				properties = (ArrayMap<String, String>) TallavoBLE.getDeviceProperties(ble).get(address);
				if (properties == null) {
					TallavoBLE.setBusy(ble, false);
					break;
				}
				TallavoBLE.setPendingMessage(ble, Message.obtain(msg));
				TallavoBLE.getPendingMessage(ble).what = TallavoBLE.MSG_DEVICE_FW_UPDATE_PROGRESS;
				TallavoBLE.notifyDeviceListeners(ble, address);
				break;
			case Liif7BleApi.MSG_FW_UPDATE_SUCCESS:
				address = ble.getConnectedDeviceAddress(msg.arg1);
				properties = (ArrayMap<String, String>) TallavoBLE.getDeviceProperties(ble).get(address);
				if (properties == null) {
					TallavoBLE.setBusy(ble, false);
					break;
				}
				TallavoBLE.setPendingMessage(ble, Message.obtain(msg));
				TallavoBLE.getPendingMessage(ble).what = TallavoBLE.MSG_DEVICE_FW_UPDATE_SUCCESS;
				TallavoBLE.notifyDeviceListeners(ble, address);
				break;
			case Liif7BleApi.MSG_FW_UPDATE_CANCELLED:
				address = ble.getConnectedDeviceAddress(msg.arg1);
				properties = (ArrayMap<String, String>) TallavoBLE.getDeviceProperties(ble).get(address);
				if (properties == null) {
					TallavoBLE.setBusy(ble, false);
					break;
				}
				TallavoBLE.setPendingMessage(ble, Message.obtain(msg));
				TallavoBLE.getPendingMessage(ble).what = TallavoBLE.MSG_DEVICE_FW_UPDATE_CANCELLED;
				TallavoBLE.notifyDeviceListeners(ble, address);
				break;
			case Liif7BleApi.MSG_FW_UPDATE_FAILED:
				address = ble.getConnectedDeviceAddress(msg.arg1);
				properties = (ArrayMap<String, String>) TallavoBLE.getDeviceProperties(ble).get(address);
				if (properties == null) {
					TallavoBLE.setBusy(ble, false);
					break;
				}
				TallavoBLE.setPendingMessage(ble, Message.obtain(msg));
				TallavoBLE.getPendingMessage(ble).what = TallavoBLE.MSG_DEVICE_FW_UPDATE_FAILED;
				TallavoBLE.notifyDeviceListeners(ble, address);
				break;
			case Liif7BleApi.MSG_FW_VERSION:
				address = ble.getConnectedDeviceAddress(msg.arg1);
				properties = (ArrayMap<String, String>) TallavoBLE.getDeviceProperties(ble).get(address);
				if (properties == null) {
					TallavoBLE.setBusy(ble, false);
					break;
				}
				// obj must be non-null here. Unlike other cases, what keeps the received code
				// MSG_FW_VERSION.
				properties.put("fw_version", msg.obj.toString().trim());
				TallavoBLE.setPendingMessage(ble, Message.obtain(msg));
				TallavoBLE.getPendingMessage(ble).what = Liif7BleApi.MSG_FW_VERSION;
				TallavoBLE.notifyDeviceListeners(ble, address);
				break;
			case Liif7BleApi.MSG_SET_NAME:
				address = ble.getConnectedDeviceAddress(msg.arg1);
				properties = (ArrayMap<String, String>) TallavoBLE.getDeviceProperties(ble).get(address);
				if (properties == null) {
					TallavoBLE.setBusy(ble, false);
					break;
				}
				// Not pairing: act only once init_done is "1", setting STATE_COMPLETE_ALL_PROCESS
				// after 2000 ms. Pairing: notify MSG_DEVICE_SET_NAME at once.
				if (!ble.isDevicePairing(address)) {
					// When init_done is not yet "1" the message is dropped: no state change and no
					// notify.
					if ("1".equals(properties.get("init_done"))) {
						final ArrayMap<String, String> completeProps = properties;
						final String completeAddress = address;
						final Message completeMessage = Message.obtain(msg);
						TallavoBLE.getBleHandler(ble).postDelayed(new Runnable() {
							@Override
							public void run() {
								completeProps.put("state", Integer.toString(TallavoBLE.STATE_COMPLETE_ALL_PROCESS));
								ble.pendingMessage = completeMessage;
								ble.pendingMessage.what = TallavoBLE.STATE_COMPLETE_ALL_PROCESS;
								TallavoBLE.notifyDeviceListeners(ble, completeAddress);
								// ask for a firmware upgrade when the tallavo runs an older version
								if (!ble.isDeviceUpgrading(completeAddress)
										&& Global.compareVersion(Global.TCLTallavoNewFirmwareVersion,
										TallavoBLE.getInstance().getFwVersion(completeAddress)) > 0) {
									// Runs on ble's handler when the delay ends and reads all
									// stored devices synchronously to find the record for this
									// address, which is sent as a JSON string.
									StorageInteractor storage = StorageInteractor.getInstance();
									JSONArray devices = storage.readDevicesAllSync(null, true, true);
									JSONObject deviceJson = Utils.getJSONObjectInJA(devices,
											storage.findPositionByAddress(devices, completeAddress));
									intent.putExtra("msg_what", TallavoBLE.MSG_DEVICE_NEW_FW_AVAILABLE);
									intent.putExtra("msg_arg1", completeAddress);
									intent.putExtra("msg_obj", (Serializable) deviceJson.toString());
									context.sendBroadcast(intent);
								}
							}
						}, 2000);
					}
					break;
				}
				TallavoBLE.setPendingMessage(ble, Message.obtain(msg));
				TallavoBLE.getPendingMessage(ble).what = TallavoBLE.MSG_DEVICE_SET_NAME;
				TallavoBLE.getPendingMessage(ble).arg1 = msg.arg1;
				TallavoBLE.notifyDeviceListeners(ble, address);
				break;
			default:
				// Any other non-negative code clears busy even for unknown devices, then sets the
				// state to STATE_IDLE and forwards the copy with its original what.
				TallavoBLE.setBusy(ble, false);
				address = ble.getConnectedDeviceAddress(msg.arg1);
				properties = (ArrayMap<String, String>) TallavoBLE.getDeviceProperties(ble).get(address);
				if (properties == null) {
					break;
				}
				properties.put("state", Integer.toString(TallavoBLE.STATE_IDLE));

				TallavoBLE.setPendingMessage(ble, Message.obtain(msg));
				TallavoBLE.notifyDeviceListeners(ble, address);
				break;
		}
		// False lets the Handler also run its own handleMessage.
		return false;
	}
}
