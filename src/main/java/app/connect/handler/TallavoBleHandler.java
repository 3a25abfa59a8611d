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

	public final TallavoBLE ble;
	public final Context context;
	/**
	 * One Intent is reused for every broadcast, so each path sets all three extras. msg_arg1 is an
	 * int in cases 32 and 36 but an address string in the 88 broadcast.
	 */
	public Intent intent;

	public TallavoBleHandler(TallavoBLE ble, Context context) {
		this.ble = ble;
		this.context = context;
		intent = new Intent(context, TallavoBLEReceiver.class);
	}

	@Override
	synchronized public boolean handleMessage(Message msg) {

		String address;
		ArrayMap<String, String> properties = null;

		// Negative codes are passed on without touching properties or the busy flag. A copy is
		// stored because the Looper recycles msg after dispatch.
		if (msg.what < 0) {
			TallavoBLE.setPendingMessage(ble, Message.obtain(msg));
			TallavoBLE.notifyDeviceListeners(ble, ble.getConnectedDeviceAddress(msg.arg1));
			return false;
		}

		// Except 49 and the default, every case that notifies rewrites what to a state code:
		// 44→5302, 46→6000, 47→5600, 56→5500, 57→5700, 50→5800, 51→5900, 52→6300, 53→6100. A
		// device without properties clears busy and stops.
		switch (msg.what) {
			case 13:
				BluetoothDevice device = (BluetoothDevice) msg.obj;
				// Keyed by the address hashCode, so the same address found again replaces its
				// entry.
				TallavoBLE.getFoundDevices(ble).put(device.getAddress().hashCode(), device);
				break;

			case 32:
				address = ble.getConnectedDeviceAddress(msg.arg1);
				if (TallavoBLE.getDeviceProperties(ble).get(address) == null) {
					TallavoBLE.setBusy(ble, false);
					break;
				}
				List obj = (List) msg.obj;
				intent.putExtra("msg_what", 32);
				intent.putExtra("msg_arg1", msg.arg1);
				// The List must also be Serializable, or this cast throws.
				intent.putExtra("msg_obj", (Serializable) obj);
				context.sendBroadcast(intent);
				break;

			case 22:
			case 23:
				// Busy is cleared even for unknown devices. The address comes from
				// getDeviceAddress, not getConnectedDeviceAddress.
				TallavoBLE.setBusy(ble, false);
				address = ble.getDeviceAddress(msg.arg1);
				properties = (ArrayMap<String, String>) TallavoBLE.getDeviceProperties(ble).get(address);
				if (properties == null) {
					break;
				}
				properties.put("state", Integer.toString(-5100));

				TallavoBLE.setPendingMessage(ble, Message.obtain(msg));
				// Only what is replaced; arg1 and obj stay from the original.
				TallavoBLE.getPendingMessage(ble).what = -5100;
				TallavoBLE.notifyDeviceListeners(ble, address);

				// connect this disconnected tallavo again if it is not deleted yet
				final ArrayMap<String, String> props1 = properties;
				final String addr1 = address;
				// The checks run when the delay ends, so a delete, pairing or upgrade within 2000
				// ms stops the reconnect. props1 is the same map, so later changes are seen.
				Handler handler2 = new Handler(Looper.getMainLooper());
				handler2.postDelayed(new Runnable() {
					public void run() {
						if ("1".equals(props1.get("deleted"))) {
							return; // stop if deleted
						}
						if (ble.isDevicePairing(addr1) || ble.isDeviceUpgrading(addr1)) {
							return;
						}
						ble.connect(context, addr1, props1.get("name"), "1".equals(props1.get("isPreOperation")), false, false, false);
					}
				}, 2000);

				break;

			case 21:
				// Here the address is msg.obj, not derived from arg1.
				address = (String) msg.obj;
				properties = (ArrayMap<String, String>) TallavoBLE.getDeviceProperties(ble).get(address);
				if (properties == null) {
					break;
				}
				properties.put("state", Integer.toString(5100));
				properties.put("reconnectCount", "0");
				properties.put("retryStatus", "0");
				TallavoBLE.setPendingMessage(ble, Message.obtain(msg));
				TallavoBLE.getPendingMessage(ble).what = 5100;
				TallavoBLE.notifyDeviceListeners(ble, address);
				break;

			case 27:
				address = ble.getConnectedDeviceAddress(msg.arg1);
				properties = (ArrayMap<String, String>) TallavoBLE.getDeviceProperties(ble).get(address);
				if (properties == null) {
					TallavoBLE.setBusy(ble, false);
					break;
				}
				// Not upgrading: initialise the device. Upgrading: mark init done with 5301, then
				// 5302 after 2000 ms.
				if (!ble.isDeviceUpgrading(address)) {
					ble.initDevice(address);
				} else {
					TallavoBLE.setPendingMessage(ble, Message.obtain(msg));
					TallavoBLE.getPendingMessage(ble).what = 5301;
					TallavoBLE.notifyDeviceListeners(ble, address);
					properties.put("init_done", "1");
					properties.put("state", Integer.toString(5301));
					if (ble.isDeviceUpgrading(address)) {
						final ArrayMap<String, String> props2 = properties;
						final String addr2 = address;
						final Message copy2 = Message.obtain(msg);
						Handler handler4 = TallavoBLE.getBleHandler(ble);
						handler4.postDelayed(new Runnable() {
							public void run() {
								props2.put("state", Integer.toString(5302));
								ble.pendingMessage = copy2;
								ble.pendingMessage.what = 5302;
								TallavoBLE.notifyDeviceListeners(ble, addr2);
							}
						}, 2000);
					}
				}
				break;

			case 26:
				address = ble.getConnectedDeviceAddress(msg.arg1);
				properties = (ArrayMap<String, String>) TallavoBLE.getDeviceProperties(ble).get(address);
				if (properties == null) {
					TallavoBLE.setBusy(ble, false);
					break;
				}
				TallavoBLE.setPendingMessage(ble, Message.obtain(msg));
				TallavoBLE.getPendingMessage(ble).what = 5301;
				TallavoBLE.notifyDeviceListeners(ble, address);
				properties.put("init_done", "1");
				properties.put("state", Integer.toString(5301));
				// Pairing without upgrading does nothing further here.
				if (ble.isDevicePairing(address) || ble.isDeviceUpgrading(address)) {
					if (ble.isDeviceUpgrading(address)) {
						final ArrayMap<String, String> props5 = properties;
						final String addr5 = address;
						final Message copy5 = Message.obtain(msg);
						TallavoBLE.getBleHandler(ble).postDelayed(new Runnable() {
							@Override
							public void run() {
								props5.put("state", Integer.toString(5302));
								ble.pendingMessage = copy5;
								ble.pendingMessage.what = 5302;
								TallavoBLE.notifyDeviceListeners(ble, addr5);
							}
						}, 2000);
					}
				} else {
					String name = properties.get("name");
					ble.getDeviceNickName(address);
					// The name is taken now and is not re-read when the rename runs 3000 ms later.
					if (!TextUtils.isEmpty(name)) {
						// rename the tallavo after a delay
						Handler handler1 = TallavoBLE.getBleHandler(ble);
						final ArrayMap<String, String> props3 = properties;
						final String addr3 = address;
						handler1.postDelayed(new Runnable() {
							@Override
							public void run() {
								ble.updateTallavoNickname(ble.getDeviceHashId(addr3), name);
							}
						}, 3000);
					}
				}
				break;
			case 39:
				properties = (ArrayMap<String, String>) TallavoBLE.getDeviceProperties(ble).get(ble.getConnectedDeviceAddress(msg.arg1));
				if (properties == null) {
					TallavoBLE.setBusy(ble, false);
					break;
				}
				// A null obj stores an empty nick_name.
				properties.put("nick_name", msg.obj != null ? msg.obj.toString().trim() : "");
				break;
			// Forwarded unchanged, even for unknown devices, and busy is left untouched.
			case 36:
				intent.putExtra("msg_what", msg.what);
				intent.putExtra("msg_arg1", msg.arg1);
				intent.putExtra("msg_obj", (Serializable) msg.obj);
				context.sendBroadcast(intent);
				break;
			case 44:
				address = ble.getConnectedDeviceAddress(msg.arg1);
				properties = (ArrayMap<String, String>) TallavoBLE.getDeviceProperties(ble).get(address);
				if (properties == null) {
					TallavoBLE.setBusy(ble, false);
					break;
				}
				properties.put("state", Integer.toString(5302));
				TallavoBLE.setPendingMessage(ble, Message.obtain(msg));
				TallavoBLE.getPendingMessage(ble).what = 5302;
				TallavoBLE.notifyDeviceListeners(ble, address);
				break;
			case 46:
				address = ble.getConnectedDeviceAddress(msg.arg1);
				properties = (ArrayMap<String, String>) TallavoBLE.getDeviceProperties(ble).get(address);
				if (properties == null) {
					TallavoBLE.setBusy(ble, false);
					break;
				}
				TallavoBLE.setPendingMessage(ble, Message.obtain(msg));
				TallavoBLE.getPendingMessage(ble).what = 6000;
				TallavoBLE.notifyDeviceListeners(ble, address);
				break;
			case 35:
				address = ble.getConnectedDeviceAddress(msg.arg1);
				properties = (ArrayMap<String, String>) TallavoBLE.getDeviceProperties(ble).get(address);
				if (properties == null) {
					TallavoBLE.setBusy(ble, false);
					break;
				}
				// The level is taken from arg2, not obj.
				properties.put("battery_level", String.valueOf(msg.arg2));
				break;
			case 47:
				address = ble.getConnectedDeviceAddress(msg.arg1);
				properties = (ArrayMap<String, String>) TallavoBLE.getDeviceProperties(ble).get(address);
				if (properties == null) {
					TallavoBLE.setBusy(ble, false);
					break;
				}
				TallavoBLE.setPendingMessage(ble, Message.obtain(msg));
				TallavoBLE.getPendingMessage(ble).what = 5600;
				TallavoBLE.notifyDeviceListeners(ble, address);
				break;
			case 56:
				address = ble.getConnectedDeviceAddress(msg.arg1);
				properties = (ArrayMap<String, String>) TallavoBLE.getDeviceProperties(ble).get(address);
				if (properties == null) {
					TallavoBLE.setBusy(ble, false);
					break;
				}
				TallavoBLE.setPendingMessage(ble, Message.obtain(msg));
				TallavoBLE.getPendingMessage(ble).what = 5500;
				TallavoBLE.notifyDeviceListeners(ble, address);
				break;
			case 57:
				address = ble.getConnectedDeviceAddress(msg.arg1);
				properties = (ArrayMap<String, String>) TallavoBLE.getDeviceProperties(ble).get(address);
				if (properties == null) {
					TallavoBLE.setBusy(ble, false);
					break;
				}
				TallavoBLE.setPendingMessage(ble, Message.obtain(msg));
				TallavoBLE.getPendingMessage(ble).what = 5700;
				TallavoBLE.notifyDeviceListeners(ble, address);
				break;
			case 50:
				address = ble.getConnectedDeviceAddress(msg.arg1);
				properties = (ArrayMap<String, String>) TallavoBLE.getDeviceProperties(ble).get(address);
				if (properties == null) {
					TallavoBLE.setBusy(ble, false);
					break;
				}
				TallavoBLE.setPendingMessage(ble, Message.obtain(msg));
				TallavoBLE.getPendingMessage(ble).what = 5800;
				TallavoBLE.notifyDeviceListeners(ble, address);
				break;
			case 51:
				address = ble.getConnectedDeviceAddress(msg.arg1);
				properties = (ArrayMap<String, String>) TallavoBLE.getDeviceProperties(ble).get(address);
				if (properties == null) {
					TallavoBLE.setBusy(ble, false);
					break;
				}
				TallavoBLE.setPendingMessage(ble, Message.obtain(msg));
				TallavoBLE.getPendingMessage(ble).what = 5900;
				TallavoBLE.notifyDeviceListeners(ble, address);
				break;
			case 52:
				address = ble.getConnectedDeviceAddress(msg.arg1);
				properties = (ArrayMap<String, String>) TallavoBLE.getDeviceProperties(ble).get(address);
				if (properties == null) {
					TallavoBLE.setBusy(ble, false);
					break;
				}
				TallavoBLE.setPendingMessage(ble, Message.obtain(msg));
				TallavoBLE.getPendingMessage(ble).what = 6300;
				TallavoBLE.notifyDeviceListeners(ble, address);
				break;
			case 53:
				address = ble.getConnectedDeviceAddress(msg.arg1);
				properties = (ArrayMap<String, String>) TallavoBLE.getDeviceProperties(ble).get(address);
				if (properties == null) {
					TallavoBLE.setBusy(ble, false);
					break;
				}
				TallavoBLE.setPendingMessage(ble, Message.obtain(msg));
				TallavoBLE.getPendingMessage(ble).what = 6100;
				TallavoBLE.notifyDeviceListeners(ble, address);
				break;
			case 49:
				address = ble.getConnectedDeviceAddress(msg.arg1);
				properties = (ArrayMap<String, String>) TallavoBLE.getDeviceProperties(ble).get(address);
				if (properties == null) {
					TallavoBLE.setBusy(ble, false);
					break;
				}
				// obj must be non-null here. Unlike other cases, what keeps the received code 49.
				properties.put("fw_version", msg.obj.toString().trim());
				TallavoBLE.setPendingMessage(ble, Message.obtain(msg));
				TallavoBLE.getPendingMessage(ble).what = 49;
				TallavoBLE.notifyDeviceListeners(ble, address);
				break;
			case 54:
				address = ble.getConnectedDeviceAddress(msg.arg1);
				properties = (ArrayMap<String, String>) TallavoBLE.getDeviceProperties(ble).get(address);
				if (properties == null) {
					TallavoBLE.setBusy(ble, false);
					break;
				}
				// Not pairing: act only once init_done is "1", setting 5302 after 2000 ms.
				// Pairing: notify 6200 at once.
				if (!ble.isDevicePairing(address)) {
					if ("1".equals(properties.get("init_done"))) {
						final ArrayMap<String, String> props4 = properties;
						final String addr4 = address;
						final Message copy4 = Message.obtain(msg);
						TallavoBLE.getBleHandler(ble).postDelayed(new Runnable() {
							@Override
							public void run() {
								props4.put("state", Integer.toString(5302));
								ble.pendingMessage = copy4;
								ble.pendingMessage.what = 5302;
								TallavoBLE.notifyDeviceListeners(ble, addr4);
								// ask for a firmware upgrade when the tallavo runs an older version
								if (!ble.isDeviceUpgrading(addr4)
										&& Global.compareVersion(Global.TCLTallavoNewFirmwareVersion,
										TallavoBLE.getInstance().getFwVersion(addr4)) > 0) {
									StorageInteractor storage = StorageInteractor.getInstance();
									JSONArray devices = storage.readDevicesAllSync(null, true, true);
									JSONObject deviceJson = Utils.getJSONObjectInJA(devices,
											storage.findPositionByAddress(devices, addr4));
									intent.putExtra("msg_what", 88);
									intent.putExtra("msg_arg1", addr4);
									intent.putExtra("msg_obj", (Serializable) deviceJson.toString());
									context.sendBroadcast(intent);
								}
							}
						}, 2000);
					}
					break;
				}
				TallavoBLE.setPendingMessage(ble, Message.obtain(msg));
				TallavoBLE.getPendingMessage(ble).what = 6200;
				TallavoBLE.getPendingMessage(ble).arg1 = msg.arg1;
				TallavoBLE.notifyDeviceListeners(ble, address);
				break;
			default:
				// Unlike the other cases, busy is cleared before the lookup, and the pending
				// message keeps its original what.
				TallavoBLE.setBusy(ble, false);
				address = ble.getConnectedDeviceAddress(msg.arg1);
				properties = (ArrayMap<String, String>) TallavoBLE.getDeviceProperties(ble).get(address);
				if (properties == null) {
					break;
				}
				properties.put("state", Integer.toString(5300));

				TallavoBLE.setPendingMessage(ble, Message.obtain(msg));
				TallavoBLE.notifyDeviceListeners(ble, address);
				break;
		}
		return false;
	}
}
