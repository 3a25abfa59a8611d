/*
 * Drives a PL2303 USB serial adapter for the meter link. The constructor enumerates the device
 * and, in the one-argument form, opens it at a baud rate; connect() starts a ReadWriteThread that
 * waits for the device, sets the baud rate and reports STATE_CONNECTED. The send and receive
 * methods, which the retry loops of AbstractConnection call, check the shared interrupted flag and
 * the driver, then call the current thread object's sendCommand and receiveCommand directly on the
 * caller's thread. Those two methods swallow their failures, so receive reports a failure as null
 * and send simply returns. connect() must run first, because send and receive use the thread
 * field.
 */
package com.velveria.pclinklibrary.connection;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.velveria.pclinklibrary.exceptions.CommunicationTimeoutException;
import com.velveria.pclinklibrary.exceptions.InterruptSerialPortThreadException;
import com.velveria.pclinklibrary.exceptions.MeterCmdWrongException;
import com.velveria.pclinklibrary.exceptions.NotConnectSerialPortException;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tw.com.prolific.driver.pl2303.PL2303Driver;
import tw.com.prolific.driver.pl2303.PL2303Driver.BaudRate;

public class PL2303Connection extends AbstractConnection implements
		IPL2303Connection {

	/**
	 * Holds one of the STATE_ constants; getState and setState read and write it under the object
	 * lock.
	 */
	public int state;
	/**
	 * Decimal text parsed with Integer.valueOf; only 9600, 19200 and 115200 map to their own
	 * rates, and anything else falls back to 9600, e.g. "38400" gives B9600.
	 */
	public String baudRate;
	
	/**
	 * Set through setInterrupt; once true, send and receive throw
	 * InterruptSerialPortThreadException, and the thread's loops stop at their next check.
	 */
	public boolean interrupted;
	/**
	 * disconnect sets this to null, after which send and receive throw
	 * NotConnectSerialPortException.
	 */
	public PL2303Driver driver;
	/**
	 * Created by connect; send and receive use whichever instance is current when they take the
	 * lock.
	 */
	public ReadWriteThread thread;
 
	// Connection states
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;
	public static final int STATE_CONNECTED_BY_LISTEN_MODE = 4;
	public static final int STATE_PL2303_NULL_EXCEPTION = 5; 
	/**
	 * 1000 * 10 = 10,000 ms.
	 */
	public static final int PL2303_CONNECT_TIMEOUT = 1000 * 10;
	public final Context context;
	public final Handler handler;
	
	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public PL2303Connection(Context context) {
		
		// Default timing is a 50 ms pause after each byte, 100 ms around each command, a 5 s
		// receive timeout, and 3 attempts per exchange in the AbstractConnection retry loops.
		setTxOneByteDelayInMillis(50);
		setTxCommandDelayInMillis(100);		
		setRxTimeoutInMillis(5000);
		setRetryTimes(3);
		
		UsbManager usbmanager = (UsbManager) context
				.getSystemService(Context.USB_SERVICE);
		driver = new PL2303Driver(usbmanager, context,
				"com.velveria.pclinklibrary.USB_PERMISSION");
		// Enumeration runs only when the driver is not already connected; a failed enumeration
		// aborts construction with NotConnectSerialPortException.
		if (!driver.isConnected()) {
			if (!driver.enumerate()) {
				throw new NotConnectSerialPortException();
			}
		}
		if (driver.isConnected()) {
			BaudRate baudRate = BaudRate.B9600;
			
			// setBaudRate can only be called after construction, so baudRate is still null here
			// and the switch picks 9600.
			switch (this.baudRate == null ? 9600 : Integer.valueOf(this.baudRate)) {
			case 9600:
				baudRate = BaudRate.B9600;
				break;
			case 19200:
				baudRate = BaudRate.B19200;
				break;

			case 115200:
				baudRate = BaudRate.B115200;
				break;

			default:
				baudRate = BaudRate.B9600;
				break;
			}

			driver.InitByBaudRate(baudRate);
		}
		this.context = context;
		this.handler = null;
		state = STATE_NONE;
	}
	
	/**
	 * Constructor.
	 * 
	 * @param context
	 *            The UI Activity Context
	 * @param handler
	 *            A Handler to send messages back to the UI Activity
	 */
	public PL2303Connection(Context context, Handler handler) {
		
		setTxOneByteDelayInMillis(50);
		setTxCommandDelayInMillis(100);		
		setRxTimeoutInMillis(5000);
		setRetryTimes(3);
		
		UsbManager usbmanager = (UsbManager) context
				.getSystemService(Context.USB_SERVICE);
		driver = new PL2303Driver(usbmanager, context,
				"com.velveria.pclinklibrary.USB_PERMISSION");
		// This constructor never sets a baud rate; that is left to ReadWriteThread.run after
		// connect().
		if (!driver.isConnected()) {
			if (!driver.enumerate()) {
				throw new NotConnectSerialPortException();
			}
		} 

		this.context = context;
		this.handler = handler;
		state = STATE_NONE;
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
	 * Start the thread that waits for the device and sets up the baud rate.
	 * 
	 */
	@Override
	public synchronized void connect() {

		// The previous thread is only dropped, not stopped or joined; each call starts a new one.
		if (thread != null)
			thread = null;
		thread = new ReadWriteThread();
		thread.start();

	}

	
	@Override
	public void send(final int[] cmdInInt) {
		
		ReadWriteThread thread;
		// The checks and the thread read happen under the lock, so the synchronized disconnect
		// cannot clear fields between them; the slow write then runs outside the lock.
		synchronized (this) {
			
			if ( interrupted ) throw new InterruptSerialPortThreadException();
			if ( driver == null || !driver.isConnected() )  throw new NotConnectSerialPortException();
			
			thread = this.thread;
			if (thread.context == null)
				thread.context = this.context;
		}
		
		// Blocks the caller for the whole drain, per-byte and command delays.
		thread.sendCommand(cmdInInt);
	}
	
	@Override
	public int[] receive(final int lengthToRead) {
		
		ReadWriteThread thread;
		synchronized (this) {
			
			if ( interrupted ) throw new InterruptSerialPortThreadException(); 
			
			if ( driver == null || !driver.isConnected() ) throw new NotConnectSerialPortException();
			
			thread = this.thread;
		}
		
		if (thread.context == null)
			thread.context = this.context;
		
		// Returns null on timeout, wrong length, interrupt or lost connection, which makes the
		// base-class loops try again.
		return thread.receiveCommand(lengthToRead);
	}

	/**
	 * Close the driver and reset the state
	 */
	@Override
	public synchronized void disconnect() {

		// The driver is ended only while it is connected, then dropped so that later send and
		// receive calls fail at once.
		if(driver != null)
		{
			if(driver.isConnected())
				driver.end();
			driver = null;
		}

		if (thread != null) {			
			thread = null;
		}
		
		// Goes through setState, so a handler, if present, is told of STATE_NONE.
		setState(STATE_NONE);
	}
	
	public void showAlertDialog(Context context, String strMessage ){
	
		new AlertDialog.Builder(context)
		.setMessage(strMessage)
		.setPositiveButton(android.R.string.ok, null)
		.show();
		
	}

	/**
	 * Only run() executes on the new thread; send and receive call sendCommand and receiveCommand
	 * directly.
	 */
	public class ReadWriteThread extends java.lang.Thread {
		public Context 	context;

		/**
		 * Copies the list into a new int array of the same size, walking it with an iterator.
		 */
		public final int[] toIntArray(List<Integer> list)
		{
			int size = list.size();
			int ret[] = new int[size];
			Iterator<Integer> iterator = list.iterator();
			for (int i = 0; i < size; i++)
			{
			    ret[i] = iterator.next().intValue();
			}
			return ret;
		}

		@Override
		public void run() {
			
			// busy-wait until the driver reports a connection
			while (!driver.isConnected()) {
				continue;
			}

			// Uses the same mapping as the constructor; setBaudRate must come before connect(),
			// because here the value is parsed without a null check.
			BaudRate baudRate = BaudRate.B9600;
			
			switch (Integer.valueOf(PL2303Connection.this.baudRate)) {
			case 9600:
				baudRate = BaudRate.B9600;
				break;
			case 19200:
				baudRate = BaudRate.B19200;
				break;

			case 115200:
				baudRate = BaudRate.B115200;
				break;

			default:
				baudRate = BaudRate.B9600;
				break;
			}

			driver.InitByBaudRate(baudRate);
			// STATE_CONNECTED is reported to the handler only after the baud rate is set.
			setState(STATE_CONNECTED);
		}
		
		public int[] receiveCommand(final int lengthToRead)
		{
			int cmd[] = null;
			// The timer starts once per call, so the timeout bounds the whole receive, not the gap
			// between reads.
			final long startClock = System.currentTimeMillis();
			List<Integer> readedCmdInIntList = new ArrayList<Integer>(); 
			
			try
			{
				while (true) {
					if ( interrupted ) {
						break; 
					}
					if ( driver == null || !driver.isConnected() ) break;
					
					// Each read takes up to 512 bytes, and the values build up in the list across
					// reads.
					byte[] buffer = new byte[512];
					int readedLen = 0;
					
					if ( interrupted ) throw new InterruptSerialPortThreadException();
					if ( driver == null )  throw new NotConnectSerialPortException();
				 	if ( !driver.isConnected() )  { throw new NotConnectSerialPortException(); }
				 	readedLen = driver.read(buffer);
					
					// Masking turns a signed byte into 0 to 255, e.g. byte -1 becomes 255.
					for (int i=0; i<readedLen; i++)
						readedCmdInIntList.add(Integer.valueOf(buffer[i] & 0xFF));
					
					final long endClock = System.currentTimeMillis();
				 	// most of jni method doesn't throw InterruptedException, so have to compare with gap between current time and last time to decide 
				 	// thread is stopped or not
				 	if ( readedCmdInIntList.size() > 0 && readedCmdInIntList.size() == lengthToRead )
				 	{
				 		// Success needs the count to equal lengthToRead exactly; if more arrive,
				 		// e.g. 9 bytes when 8 are expected, reading goes on until the timeout and
				 		// then fails as a wrong length.
				 		cmd = toIntArray(readedCmdInIntList);
						break;
				 	}
				 	else if ( (endClock - startClock) > (PL2303Connection.this.getRxTimeoutInMillis()) ) {
				 		
				 		// At timeout, any received data raises MeterCmdWrongException and no data
				 		// raises CommunicationTimeoutException; both are caught below, so cmd
				 		// stays null.
				 		if ( readedCmdInIntList.size() > 0 && readedCmdInIntList.size() != lengthToRead ) {
				 			final int[] wrongCmd = toIntArray(readedCmdInIntList);
					 			
					 		throw new MeterCmdWrongException("the return command length is not correct, command length: "
							 	+ readedCmdInIntList.size() + ", return rxCmd: " + MeterCmdService.convertToHexString(wrongCmd));
				 		}
				 		
				 		throw new CommunicationTimeoutException();
				 	}
				}
			}
			catch(InterruptSerialPortThreadException ex) { }
			catch (CommunicationTimeoutException ex) { }
			catch (NotConnectSerialPortException ex) { }
			catch (MeterCmdWrongException ex ) { }
			
			return cmd;
		}

		public void sendCommand(final int[] cmdInInt)
		{
			try
			{
				final byte[] cmd = MeterCmdService.intArrayToByteArray(cmdInInt);
			
				// drain pending input before sending
				for (int i = 0; i < 3; i++ ) {
					if ( interrupted ) throw new InterruptSerialPortThreadException();
					if ( driver == null ) throw new NotConnectSerialPortException();
					if ( !driver.isConnected() )  { throw new NotConnectSerialPortException(); }
					byte[] buffer = new byte[512];
					driver.read(buffer);
					// With the defaults, three reads 50 ms apart discard stale bytes, so
					// receiveCommand sees only the reply to this command.
					Thread.sleep(getTxOneByteDelayInMillis());
				}

				Thread.sleep(PL2303Connection.this.getTxCommandDelayInMillis());
				byte[] buffer2 = new byte[1];
				
				//send one byte command and followed with delayed waiting time in order to let target receive it, but since
				//driver doesn't support query how much bytes was sent, it can't check dest is received enough bytes before next command
				for (int i = 0; i < cmd.length; i++ ) {
					buffer2[0] = cmd[i];
					if ( interrupted ) throw new InterruptSerialPortThreadException();
					if ( driver == null ) throw new NotConnectSerialPortException();
					if ( !driver.isConnected() )  { throw new NotConnectSerialPortException(); }
					// With the defaults, an 8-byte command takes 3×50 + 100 + 8×50 + 100 = 750 ms
					// before the reply is read.
					driver.write(buffer2);
					Thread.sleep(getTxOneByteDelayInMillis());
				}
				
				MeterCmdService.convertToHexString(cmd);
				Thread.sleep(PL2303Connection.this.getTxCommandDelayInMillis());
				
			} catch (InterruptSerialPortThreadException ex) { }
			catch (InterruptedException ex) { }
			catch (NotConnectSerialPortException ex) {}
		}
	}

	@Override
	public int[] receive2(final int lengthToRead) {
		// Same as receive, so sendAndReceive2 behaves like sendAndReceive on this connection.
		return receive(lengthToRead);
	}

	public boolean isInterrupted() {
		return interrupted;
	}
 
	/**
	 * Not synchronized; send and receive read the flag under the lock, and the thread's loops read
	 * it without the lock.
	 */
	public void setInterrupt(boolean interrupted) {
		this.interrupted = interrupted;
	}
	
	public void setBaudRate(String baudRate) {
		this.baudRate = baudRate;
	}
}
