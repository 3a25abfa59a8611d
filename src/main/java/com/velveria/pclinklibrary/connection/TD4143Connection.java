/*
 * Connects to the meter through UsbUtils, whose callbacks drive the state. A connect event sets
 * STATE_CONNECTED, a disconnect event calls disconnect(), and a cancelled permission sets
 * STATE_CENCEL_PERMISSION; each change reaches the optional handler. send clears the shared
 * receivedBytes list, waits, and writes the whole command in one sendData call, and receive then
 * polls that list until it holds exactly the requested count or the timeout passes. Both need
 * connect() to have created a UsbThread and the state to be STATE_CONNECTED. onDestroy stops
 * UsbUtils, which disconnect alone does not.
 */
package com.velveria.pclinklibrary.connection;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;

import com.velveria.pclinklibrary.exceptions.CommunicationTimeoutException;
import com.velveria.pclinklibrary.exceptions.InterruptSerialPortThreadException;
import com.velveria.pclinklibrary.exceptions.MeterCmdWrongException;
import com.velveria.pclinklibrary.exceptions.NotConnectSerialPortException;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

import java.util.Iterator;
import java.util.List;

public class TD4143Connection extends AbstractConnection implements IPL2303Connection {

	/**
	 * Marked volatile so that UsbThread's busy loop and the polling in receive see changes made by
	 * the UsbUtils callbacks.
	 */
	public volatile int state;
	
	public boolean interrupted;
	/**
	 * Holds the receivedBytes list that send clears and receive polls.
	 */
	public UsbUtils usbUtils;
	public UsbThread thread;
 
	// Connection states
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;
	public static final int STATE_CONNECTED_BY_LISTEN_MODE = 4;
	public static final int STATE_TD4143_NULL_EXCEPTION = 5;
	/**
	 * Set by the cancelPermission callback.
	 */
	public static final int STATE_CENCEL_PERMISSION = 9; 
	public static final int TD4143_CONNECT_TIMEOUT = 1000 * 10;
	public final Context context;
	public final Handler handler;
	
	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public TD4143Connection(Context context) {
		this(context, null);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param context
	 *            The UI Activity Context
	 * @param handler
	 *            A Handler to send messages back to the UI Activity
	 */
	public TD4143Connection(Context context, Handler handler) {
		
		setTxOneByteDelayInMillis(50);
		setTxCommandDelayInMillis(100);		
		// The 500 ms receive timeout is a tenth of the PL2303 default; with 3 retries, a missing
		// reply costs about 1.5 s of polling plus send delays.
		setRxTimeoutInMillis(500);
		setRetryTimes(3);
		
		this.usbUtils = new UsbUtils(context, new ITD4143Conn() {
			
			@Override
			public void didConnect() {
				setState(STATE_CONNECTED);
			}
			
			@Override
			public void didDisconnect() {
				TD4143Connection.this.disconnect();
			}

			@Override
			public void cancelPermission() {
				setState(STATE_CENCEL_PERMISSION);
				
			}
		});
		
		this.context = context;
		this.handler = handler;
		state = STATE_NONE;
		// UsbUtils starts last, after handler and state are set, so an early didConnect is not
		// overwritten by STATE_NONE.
		this.usbUtils.start();
	}

	/**
	 * Return the current state of the connection
	 * 
	 * @return An integer defining the current connection state
	 */
	public synchronized int getState() {
		return state;
	}

	/**
	 * Set the current state of the connection
	 * 
	 * @param state
	 *            An integer defining the current connection state
	 */
	public final synchronized void setState(int state) {
		this.state = state;

		// message 1 carries the new state in arg1
		if (handler != null)
			handler.obtainMessage(1,
					state, -1).sendToTarget();
	}

	/**
	 * Start the thread that waits until the device is connected.
	 * 
	 */
	@Override
	public synchronized void connect() {

		if (thread != null)
			thread = null;
		thread = new UsbThread();
		this.thread.start();
	}

	
	@Override
	public void send(final int[] cmdInInt) {
		
		UsbThread thread;
		synchronized (this) {
			
			if ( interrupted ) throw new InterruptSerialPortThreadException();
			// A null thread also counts as not connected, so connect() must have run.
			if ( state != STATE_CONNECTED || this.thread == null )  throw new NotConnectSerialPortException();
			thread = this.thread;
			if (thread.context == null)
				thread.context = context;
		}
		
		try {
			final byte[] cmd = MeterCmdService.intArrayToByteArray(cmdInInt);
			
				// clear pending received data before sending
				for (int i = 0; i < 3; i++ ) {
					if ( interrupted ) throw new InterruptSerialPortThreadException();
					if ( state != STATE_CONNECTED )  { throw new NotConnectSerialPortException(); }
					this.usbUtils.receivedBytes.clear();
					Thread.sleep(getTxOneByteDelayInMillis());
				}

				Thread.sleep(this.getTxCommandDelayInMillis());
				// The whole command goes out in one write; with the defaults, the delays total
				// 3×50 + 100 + 100 = 350 ms, and failures in this block are swallowed.
				this.usbUtils.sendData(cmd);
				
				Thread.sleep(this.getTxCommandDelayInMillis());
				
			} catch (InterruptSerialPortThreadException ex) { }
			catch (InterruptedException ex) { }
			catch (NotConnectSerialPortException ex) {}
	}
	
	@Override
	public int[] receive(final int lengthToRead) {
		
		UsbThread thread;
		synchronized (this) {
			
			if ( interrupted ) throw new InterruptSerialPortThreadException(); 
			
			if ( this.state != STATE_CONNECTED || this.thread == null ) throw new NotConnectSerialPortException();
			
			thread = this.thread;
		}
		
		if (thread.context == null)
			thread.context = this.context;
		
		int cmd[] = null;
		try
		{		
			final long startClock = System.currentTimeMillis();
			
			while (true) {
				if ( interrupted )  break;  
				if ( interrupted ) throw new InterruptSerialPortThreadException();
				if ( state != STATE_CONNECTED )  throw new NotConnectSerialPortException();
				
				// Polled without sleeping; success needs exactly lengthToRead elements, so an
				// oversized reply waits for the timeout.
				final int iLength = this.usbUtils.receivedBytes.size();
				final long endClock = System.currentTimeMillis();
				
				if ( iLength == lengthToRead ) {
			 		cmd = thread.toIntArray(this.usbUtils.receivedBytes);
					break;
				}
				else if ( (endClock - startClock) > (this.getRxTimeoutInMillis()) ) {
					
			 		// On timeout the list is emptied so the next retry starts fresh; all four
			 		// exceptions are caught below and become null.
			 		this.usbUtils.receivedBytes.clear();
			 		
			 		if ( this.usbUtils.receivedBytes.size() > 0 && iLength != lengthToRead ) {
			 			cmd = thread.toIntArray(this.usbUtils.receivedBytes);
				 			
				 		throw new MeterCmdWrongException("the return command length is not correct, command length: "
						 	+ this.usbUtils.receivedBytes.size() + ", return rxCmd: " + MeterCmdService.convertToHexString(cmd));
			 		}
			 		
			 		throw new CommunicationTimeoutException();
				}
			}
		}
		catch(InterruptSerialPortThreadException ex) { return null; }
		catch (CommunicationTimeoutException ex) { return null; }
		catch (NotConnectSerialPortException ex) { return null; }
		catch (MeterCmdWrongException ex ) { return null; }
		
		return cmd;
	}
	
	/**
	 * Drop the thread and reset the state
	 */
	@Override
	public synchronized void disconnect() {

		// UsbUtils keeps running; only onDestroy stops it, and a later didConnect can set
		// STATE_CONNECTED again.
		if (thread != null) {			
			thread = null;
		}
		
		setState(STATE_NONE);
	}
	
	public void showAlertDialog(Context context, String strMessage ){
	
		new AlertDialog.Builder(context)
		.setMessage(strMessage)
		.setPositiveButton(android.R.string.ok, null)
		.show(); 
		
	}

	/**
	 * run does no I/O; it spins until a callback sets STATE_CONNECTED and then ends.
	 */
	public class UsbThread extends java.lang.Thread {
		public Context 	context;

		@Override
		public void run() {
			
			// busy-wait until the device is connected
			while(state != STATE_CONNECTED) {
			}
		}
		
		/**
		 * Unboxes the list's elements into an array of the same size, in iteration order.
		 */
		public final  int[] toIntArray(List<Integer> list)
		{
			int ret[] = new int[list.size()];
			Iterator<Integer> iterator = list.iterator();
			for (int i = 0; i < ret.length; i++)
			{
			    ret[i] = iterator.next();
			}
			return ret;
		}
		
	}

	@Override
	public int[] receive2(final int lengthToRead) {
		// Same as receive, so sendAndReceive2 behaves like sendAndReceive here.
		return receive(lengthToRead);
	}

	public boolean isInterrupted() {
		return interrupted;
	}
 
	public void setInterrupt(boolean interrupted) {
		this.interrupted = interrupted;
	}
	
	/**
	 * The null check lets this run even when construction did not finish setting usbUtils.
	 */
	public void onDestroy() {
		if (this.usbUtils != null) this.usbUtils.stop();
	}
}
