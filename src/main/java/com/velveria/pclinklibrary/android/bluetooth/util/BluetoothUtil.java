/*
 * Static helpers that drive the phone's Bluetooth adapter: switching it on or off, running
 * discovery, listing bonded devices, and adding or removing bonds. Every method uses one adapter
 * cached by getBluetoothAdapter. Each device flow switches the adapter on first, and the search,
 * pairing and unpairing flows also cancel discovery; bond changes go through methods looked up by
 * reflection. Waiting is done by polling adapter or bond state in empty loops.
 */
package com.velveria.pclinklibrary.android.bluetooth.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.velveria.pclinklibrary.exceptions.AndroidDeviceBluetoothUtilException;
import com.velveria.pclinklibrary.exceptions.NotSupportBluetoothException;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BluetoothUtil {
	/**
	 * Stays null until getBluetoothAdapter first finds a default adapter, then is reused by every
	 * later call.
	 */
	public static BluetoothAdapter	adapter					= null;

	/**
	 * Calls removeBond through reflection and returns its Boolean result, or false when the lookup
	 * or the call throws.
	 */
	public static boolean unpairDevice(BluetoothDevice device) {
		@SuppressWarnings("unused")
		String name = device.getName();
		boolean result = false;
		try {
			Method method = BluetoothDevice.class.getMethod("removeBond");
			result = (Boolean) method.invoke(device);
		} catch (Exception op_e) {

			@SuppressWarnings("unused")
			String err = op_e.getMessage();
		}
		return result;
	}

	/**
	 * Spins until isDiscovering turns false; as a static synchronized method it holds the class
	 * lock meanwhile, so other synchronized helpers wait.
	 */
	public synchronized static void cancelDiscovery() {
		BluetoothAdapter adapter = BluetoothUtil.getBluetoothAdapter();
		if (adapter.isDiscovering()) {
			adapter.cancelDiscovery();
			while (adapter.isDiscovering()) {
			}
		}
	}

	/**
	 * Case-sensitive test for three fixed lowercase substrings; a null name throws
	 * NullPointerException.
	 */
	public static boolean checkMeterSeries(String name) {
		return name.contains("velveria")
			|| name.contains("diamond")
			|| name.contains("fora");
	}

	/**
	 * Sleeps only when Build.MANUFACTURER, upper-cased, matches one fixed maker; elsewhere it
	 * returns at once, and an interrupt ends the sleep early.
	 */
	public static void deviceDelay(int ms) {
		try {
			if (Build.MANUFACTURER.toUpperCase().equals("HTC")) {
				Thread.sleep(ms);
			}
		} catch (InterruptedException e) {

			@SuppressWarnings("unused")
			String str = e.getMessage();
		}
	}

	/**
	 * When no adapter exists the field stays null, so every call retries the lookup and throws
	 * NotSupportBluetoothException.
	 */
	public synchronized static BluetoothAdapter getBluetoothAdapter() {
		if (adapter == null) {
			adapter = BluetoothAdapter.getDefaultAdapter();
		}
		if (adapter != null) {
			return adapter;
		} else {
			throw new NotSupportBluetoothException("Mobile device does not support Bluetooth.");
		}
	}

	/**
	 * Any failure, including no adapter or a null or malformed address, is rethrown as
	 * AndroidDeviceBluetoothUtilException with a fixed message.
	 */
	public static BluetoothDevice getPairedDevice(String blueAddress) {
		try {
			BluetoothAdapter adapter = getBluetoothAdapter();
			turnOnBlutoothModule();
			return adapter.getRemoteDevice(blueAddress.toUpperCase());
		} catch (Exception ex) {
			throw new AndroidDeviceBluetoothUtilException("Search remote Bluetooth device fail.");
		}
	}

	public static List<BluetoothDevice> getPairedDevices() {
		try {
			BluetoothAdapter adapter = getBluetoothAdapter();
			turnOnBlutoothModule();
			List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
			Set<BluetoothDevice> bondDevices = adapter.getBondedDevices();
			if (bondDevices.size() > 0) {
				for (BluetoothDevice device : bondDevices) {
					devices.add(device);
				}
			}
			return devices;
		} catch (Exception ex) {
			throw new AndroidDeviceBluetoothUtilException("Search remote Bluetooth device fail.");
		}
	}

	/**
	 * Returns the devices for which createBond reported true, which does not mean the bond ended
	 * in BOND_BONDED.
	 */
	public static List<BluetoothDevice> pairWithRemoteDevices(final Context context, List<BluetoothDevice> devices) {
		try {
			turnOnBlutoothModule();
			cancelDiscovery();
			// While registered, it answers each pairing request by passing a fixed PIN to setPin
			// via reflection; the PIN stays null unless its UTF-8 form is 1 to 16 bytes.
			final BroadcastReceiver receiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					@SuppressWarnings("unused")
					String name = device.getName();
					@SuppressWarnings("unused")
					boolean result = true;
					try {
						Method setPin = BluetoothDevice.class.getMethod("setPin", byte[].class);
						byte[] pin = null;
						try {
							byte[] val = "111111".getBytes("UTF8");
							if (val.length <= 16 && val.length > 0) {
								pin = val;
							}
						} catch (UnsupportedEncodingException e) {
						}
						result = (Boolean) setPin.invoke(device, pin);
					} catch (Exception e) {

						@SuppressWarnings("unused")
						String err = e.getMessage();
					}
				}
			};
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
			context.registerReceiver(receiver, filter);
			List<BluetoothDevice> result = new ArrayList<BluetoothDevice>();
			for (BluetoothDevice device : devices) {
				@SuppressWarnings("unused")
				String name = device.getName();
				boolean success = false;
				try {
					Method method = BluetoothDevice.class.getMethod("createBond");
					success = (Boolean) method.invoke(device);
				} catch (Exception op_e) {

					@SuppressWarnings("unused")
					String err = op_e.getMessage();
				}

				if (success) {
					result.add(device);
				}

				int bondingState = device.getBondState();
				// Polls until the state is BOND_NONE or BOND_BONDED, so the next device is tried
				// only after this one settles.
				while (true) {
					if (bondingState == BluetoothDevice.BOND_NONE || bondingState == BluetoothDevice.BOND_BONDED) {
						break;
					}
					bondingState = device.getBondState();
				}

				deviceDelay(2000);
			}
			context.unregisterReceiver(receiver);
			return result;
		} catch (Exception ex) {
			throw new AndroidDeviceBluetoothUtilException("Pair remote Bluetooth device fail.");
		}
	}

	/**
	 * Keeps only found devices whose bond state is BOND_NONE.
	 */
	public static List<BluetoothDevice> searchRemoteDevices(final Context context) {
		try {
			turnOnBlutoothModule();
			cancelDiscovery();
			final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
			BroadcastReceiver doneReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (BluetoothDevice.ACTION_FOUND.equals(action)) {
						BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
						int state = device.getBondState();
						if (state == BluetoothDevice.BOND_NONE) {
							devices.add(device);
						}
					}
				}

			};
			IntentFilter doneFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			context.registerReceiver(doneReceiver, doneFilter);
			startDiscovery();
			// startDiscovery returns once discovery has begun, so only ACTION_FOUND broadcasts
			// received before this unregister land in the list.
			context.unregisterReceiver(doneReceiver);
			return devices;
		} catch (Exception ex) {
			throw new AndroidDeviceBluetoothUtilException("Search remote Bluetooth device fail.");
		}
	}

	public synchronized static void startDiscovery() {
		BluetoothAdapter adapter = BluetoothUtil.getBluetoothAdapter();
		if (!adapter.isDiscovering()) {
			adapter.startDiscovery();
			while (!adapter.isDiscovering()) {
			}
		}
	}

	public synchronized static void turnOffBlutoothModule() {
		BluetoothAdapter adapter = BluetoothUtil.getBluetoothAdapter();
		if (adapter.isEnabled()) {
			adapter.disable();
			while (adapter.getState() != BluetoothAdapter.STATE_OFF) {
			}
		}
	}

	/**
	 * Spins until the state is STATE_ON so callers can use the adapter at once;
	 * turnOffBlutoothModule mirrors this with STATE_OFF.
	 */
	public synchronized static void turnOnBlutoothModule() {
		BluetoothAdapter adapter = BluetoothUtil.getBluetoothAdapter();
		if (!adapter.isEnabled()) {
			adapter.enable();
			while (adapter.getState() != BluetoothAdapter.STATE_ON) {
			}
		}
	}

	/**
	 * Spins until the bond state is BOND_NONE, then waits two seconds only where deviceDelay
	 * sleeps.
	 */
	public static void unPairWithRemoteDevice(final Context context, BluetoothDevice device) {
		try {
			turnOnBlutoothModule();
			cancelDiscovery();
			unpairDevice(device);
			while (device.getBondState() != BluetoothDevice.BOND_NONE) {
			}
			deviceDelay(2000);
		} catch (Exception ex) {
			throw new AndroidDeviceBluetoothUtilException("Un-pair remote Bluetooth device fail.");
		}
	}

	public static void unPairWithRemoteDevices(final Context context, List<BluetoothDevice> devices) {
		try {
			turnOnBlutoothModule();
			cancelDiscovery();
			// Each device reaches BOND_NONE before the next is unbonded.
			for (BluetoothDevice device : devices) {
				unpairDevice(device);
				while (device.getBondState() != BluetoothDevice.BOND_NONE) {
				}
				deviceDelay(2000);
			}
		} catch (Exception ex) {
			throw new AndroidDeviceBluetoothUtilException("Un-pair remote Bluetooth device fail.");
		}
	}
}
