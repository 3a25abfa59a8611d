package com.velveria.pclinklibrary.connection;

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
import android.os.Handler;
import android.os.Looper;

import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.velveria.pclinklibrary.exceptions.ExceedRetryTimesException;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Bluetooth LE meter link. LeListen scans for the paired meters (updatePairedList); when one is
 * seen its address is kept and state 6 is reported, and the owner calls LeConnect. After the GATT
 * services are found, notifications of the meter's data characteristic are switched on, and the
 * owner marks the link usable with LeConnected. Commands are written to the write characteristic;
 * notified bytes collect in a receive buffer that receive reads, and also in mKNVData for the
 * meters that push their data unasked. State changes go to the handler as message 1, new state in
 * arg1.
 */
public class AndroidBluetoothConnection extends AbstractConnection {

	// Connection states
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;
	/** A paired meter was seen while listening; connectedDeviceAddress holds its address. */
	public static final int STATE_PAIRED_DEVICE_FOUND = 6;

	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int LE_CONNECT_TIMEOUT = 1000 * 10;
	/** Default ATT payload of one write. */
	public static final int MAX_WRITE_LENGTH = 20;
	/** Keys of updatePairedList are this prefix followed by 0, 1, ... */
	public static final String PAIRED_METER_ADDRESS_KEY = "BLE_PAIRED_METER_ADDR_";
	public static final UUID CLIENT_CHARACTERISTIC_CONFIG =
			UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	public static final UUID GENERIC_ACCESS_SERVICE =
			UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
	public static final UUID GENERIC_ATTRIBUTE_SERVICE =
			UUID.fromString("00001801-0000-1000-8000-00805f9b34fb");

	/** The connection created last, and the GATT link it has open. */
	public static AndroidBluetoothConnection connection;
	public static BluetoothGatt bluetoothGatt;

	public final Handler handler;
	public final Handler timeoutHandler = new Handler(Looper.getMainLooper());
	public int state;
	public boolean isConnected;
	public String connectedDeviceAddress;
	public String connectedDeviceName;
	public List<String> pairedAddresses = new ArrayList<String>();
	public LeConnectedListener leConnectedListener;
	public BluetoothLeScanner scanner;

	public BluetoothGattCharacteristic writeCharacteristic;
	public final Object writeLock = new Object();
	public boolean writeDone;

	/** Notified bytes not yet taken by receive, as unsigned values. */
	public final List<Integer> receivedBytes = new ArrayList<Integer>();
	/** True from send until the reply is taken; notifications outside it count as unasked. */
	public volatile boolean waitingForReply;

	/**
	 * GATT events passed to the owner of the connection.
	 */
	public interface LeConnectedListener {
		void onConnectionStateChange_Disconnect(BluetoothGatt gatt, int status, int newState);

		/** LeConnect did not get to the notification set-up within LE_CONNECT_TIMEOUT. */
		void onConnectionTimeout();

		/** Notifications are on; the link can carry commands. */
		void onDescriptorWrite_Complete(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
				int status);

		/** Data the meter sent while no command was waiting for a reply. */
		void onCharacteristicChanged_Notify(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic);

		/** Data that arrived as the reply to a command. */
		void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
	}

	public AndroidBluetoothConnection() {
		this(null);
	}

	public AndroidBluetoothConnection(Handler handler) {
		setTxOneByteDelayInMillis(50);
		setTxCommandDelayInMillis(100);
		setRxTimeoutInMillis(5000);
		setRetryTimes(3);
		mKNVData = new CopyOnWriteArrayList<Byte>();
		this.handler = handler;
		state = STATE_NONE;
		connection = this;
	}

	public static AndroidBluetoothConnection getConnection() {
		return connection;
	}

	public static BluetoothGatt getBluetoothGatt() {
		return bluetoothGatt;
	}

	public synchronized int getState() {
		return state;
	}

	public final synchronized void setState(int state) {
		this.state = state;
		if (handler != null)
			handler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public boolean isConnected() {
		return isConnected;
	}

	public String getConnectedDeviceAddress() {
		return connectedDeviceAddress;
	}

	public String getConnectedDeviceName() {
		return connectedDeviceName;
	}

	public void setLeConnectedListener(LeConnectedListener listener) {
		this.leConnectedListener = listener;
	}

	public void canScanV3KNV(boolean canScan) {
		mCanScanV3KNV = canScan;
	}

	/**
	 * Replaces the addresses LeListen looks for with the values of keys
	 * PAIRED_METER_ADDRESS_KEY + 0 .. count - 1.
	 */
	public void updatePairedList(Map<String, String> list, int count) {
		List<String> addresses = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			String address = list.get(PAIRED_METER_ADDRESS_KEY + i);
			if (address != null)
				addresses.add(address.toUpperCase());
		}
		pairedAddresses = addresses;
	}

	public final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			if (state != STATE_LISTEN)
				return;
			stopLeListen();
			connectedDeviceAddress = result.getDevice().getAddress();
			setState(STATE_PAIRED_DEVICE_FOUND);
		}
	};

	/**
	 * Scans for the paired meters. With no paired address nothing is found.
	 */
	public void LeListen() {
		List<ScanFilter> filters = new ArrayList<ScanFilter>();
		for (String address : pairedAddresses) {
			filters.add(new ScanFilter.Builder().setDeviceAddress(address).build());
		}
		setState(STATE_LISTEN);
		if (filters.isEmpty())
			return;
		scanner = BluetoothUtil.getBluetoothAdapter().getBluetoothLeScanner();
		scanner.startScan(filters, new ScanSettings.Builder()
				.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
	}

	public void stopLeListen() {
		BluetoothLeScanner scanner = this.scanner;
		this.scanner = null;
		if (scanner != null)
			scanner.stopScan(scanCallback);
	}

	public final Runnable connectTimeout = new Runnable() {
		@Override
		public void run() {
			LeDisconnect();
			if (leConnectedListener != null)
				leConnectedListener.onConnectionTimeout();
		}
	};

	public void LeConnect(Context context, BluetoothDevice device) {
		setState(STATE_CONNECTING);
		connectedDeviceAddress = device.getAddress();
		mKNVData.clear();
		timeoutHandler.postDelayed(connectTimeout, LE_CONNECT_TIMEOUT);
		bluetoothGatt = device.connectGatt(context, false, gattCallback);
	}

	/** Called by the owner once notifications are on: the link now carries commands. */
	public void LeConnected(BluetoothDevice device) {
		connectedDeviceAddress = device.getAddress();
		connectedDeviceName = device.getName();
		isConnected = true;
		setState(STATE_CONNECTED);
	}

	public void LeDisconnect() {
		timeoutHandler.removeCallbacks(connectTimeout);
		isConnected = false;
		BluetoothGatt gatt = bluetoothGatt;
		if (gatt != null)
			gatt.disconnect();
	}

	public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				timeoutHandler.removeCallbacks(connectTimeout);
				isConnected = false;
				writeCharacteristic = null;
				if (bluetoothGatt == gatt)
					bluetoothGatt = null;
				gatt.close();
				setState(STATE_NONE);
				if (leConnectedListener != null)
					leConnectedListener.onConnectionStateChange_Disconnect(gatt, status, newState);
			}
		}

		/**
		 * Uses the first service (other than generic access/attribute) that has both a notifying
		 * and a writable characteristic.
		 */
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			for (BluetoothGattService service : gatt.getServices()) {
				if (service.getUuid().equals(GENERIC_ACCESS_SERVICE)
						|| service.getUuid().equals(GENERIC_ATTRIBUTE_SERVICE))
					continue;
				BluetoothGattCharacteristic notify = null;
				BluetoothGattCharacteristic write = null;
				for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
					int properties = characteristic.getProperties();
					if (notify == null && (properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
							| BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0)
						notify = characteristic;
					if (write == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
							| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0)
						write = characteristic;
				}
				BluetoothGattDescriptor descriptor = notify == null ? null
						: notify.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
				if (descriptor == null || write == null)
					continue;
				writeCharacteristic = write;
				gatt.setCharacteristicNotification(notify, true);
				descriptor.setValue((notify.getProperties()
						& BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
						? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
						: BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
				gatt.writeDescriptor(descriptor);
				return;
			}
			// no meter data service
			gatt.disconnect();
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
				int status) {
			timeoutHandler.removeCallbacks(connectTimeout);
			if (leConnectedListener != null)
				leConnectedListener.onDescriptorWrite_Complete(gatt, descriptor, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			synchronized (writeLock) {
				writeDone = true;
				writeLock.notifyAll();
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, byte[] value) {
			dataReceived(gatt, characteristic, value);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			dataReceived(gatt, characteristic, characteristic.getValue());
		}
	};

	public void dataReceived(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
			byte[] value) {
		boolean reply = waitingForReply;
		synchronized (receivedBytes) {
			for (byte b : value) {
				receivedBytes.add(b & 0xFF);
				mKNVData.add(b);
			}
			receivedBytes.notifyAll();
		}
		if (leConnectedListener == null)
			return;
		if (reply)
			leConnectedListener.onCharacteristicChanged(gatt, characteristic);
		else
			leConnectedListener.onCharacteristicChanged_Notify(gatt, characteristic);
	}

	/**
	 * Drops any bytes left from earlier traffic and writes the command, in pieces of at most
	 * MAX_WRITE_LENGTH bytes, each after the previous write is confirmed. Nothing is written
	 * without an open link; the receive that follows then times out.
	 */
	@Override
	public void send(int[] cmdInInt) {
		BluetoothGatt gatt = bluetoothGatt;
		BluetoothGattCharacteristic characteristic = writeCharacteristic;
		synchronized (receivedBytes) {
			receivedBytes.clear();
		}
		waitingForReply = true;
		if (gatt == null || characteristic == null)
			return;
		byte[] cmd = MeterCmdService.intArrayToByteArray(cmdInInt);
		try {
			Thread.sleep(getTxCommandDelayInMillis());
			for (int offset = 0; offset < cmd.length; offset += MAX_WRITE_LENGTH) {
				byte[] piece = new byte[Math.min(MAX_WRITE_LENGTH, cmd.length - offset)];
				System.arraycopy(cmd, offset, piece, 0, piece.length);
				synchronized (writeLock) {
					writeDone = false;
					characteristic.setValue(piece);
					if (!gatt.writeCharacteristic(characteristic))
						return;
					long end = System.currentTimeMillis() + getRxTimeoutInMillis();
					while (!writeDone && System.currentTimeMillis() < end)
						writeLock.wait(Math.max(1, end - System.currentTimeMillis()));
				}
			}
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Waits up to the receive timeout for lengthToRead bytes and takes them from the buffer.
	 * Returns null on timeout.
	 */
	@Override
	public int[] receive(int lengthToRead) {
		waitingForReply = true;
		try {
			synchronized (receivedBytes) {
				long end = System.currentTimeMillis() + getRxTimeoutInMillis();
				while (receivedBytes.size() < lengthToRead) {
					long left = end - System.currentTimeMillis();
					if (left <= 0)
						return null;
					receivedBytes.wait(left);
				}
				int[] cmd = new int[lengthToRead];
				for (int i = 0; i < lengthToRead; i++)
					cmd[i] = receivedBytes.get(i);
				receivedBytes.subList(0, lengthToRead).clear();
				return cmd;
			}
		} catch (InterruptedException e) {
			return null;
		} finally {
			waitingForReply = false;
		}
	}

	@Override
	public int[] receive2(int lengthToRead) {
		return receive(lengthToRead);
	}

	/**
	 * Waits, without sending, for the meter to push lengthToRead bytes, trying retryTimes receive
	 * timeouts; ExceedRetryTimesException when nothing complete came.
	 */
	public int[] receiveUtilLength(int lengthToRead) {
		int[] rxCmd = ReceiveRxCmd(lengthToRead);
		if (rxCmd == null)
			throw new ExceedRetryTimesException();
		return rxCmd;
	}
}
