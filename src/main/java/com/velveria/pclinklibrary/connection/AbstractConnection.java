package com.velveria.pclinklibrary.connection;

import com.velveria.pclinklibrary.exceptions.ExceedRetryTimesException;
import com.velveria.pclinklibrary.interfaces.MeasurementListener;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

import java.util.List;

/**
 * Base for meter links: subclasses supply the transport (send, receive, receive2), and this class
 * adds retry wrappers and the timing settings they read.
 */
public abstract class AbstractConnection {

	public MeasurementListener mMeasurementListener;

	/** 1秒 = 1000 msec */
	public int rxTimeoutInMillis; 
	public int txCommandDelayInMillis;
	public int txOneByteDelayInMillis; 
	public int retryTimes;
	
	public int sys = 0; 
	public int dia = 0; 
	public int pulse = 0;
	
	public List<Byte> mKNVData;
	public boolean mV3KNV; 
	public boolean mCanScanV3KNV = true;
	
	public abstract int[] receive(int length);
	
	public abstract int[] receive2(int length);

	public abstract void send(int[] cmdInInt);

	/**
	 * Receive rxCmd without sending txCmd, retrying up to the retry times
	 * 
	 * @param lengthToRead
	 * @return rxCmd, Array of Integer, or null if nothing was received
	 */
	public int[] ReceiveRxCmd(final int lengthToRead)
	{
		int[] rxCmd = null;
		int n = 0;
		// Each try only reads and never sends; with retryTimes 0 or less nothing is read and null
		// is returned.
		for ( n = 0 ; n < this.retryTimes ; n++ )
		{
			rxCmd = receive(lengthToRead);
			if ( rxCmd != null )
				break;
		}
		
		return rxCmd;
	} 
	
	
	/**
	 * 取出通訊延遲逾時時間(單位：毫秒)
	 * @return
	 */
	public int getRxTimeoutInMillis() {
		return rxTimeoutInMillis;
	}

	/**
	 * 取出通訊命令與命令之間的傳送延遲時間(單位：毫秒)
	 * @return
	 */
	public int getTxCommandDelayInMillis() {
		return txCommandDelayInMillis;
	}

	/**
	 * 取出通訊命令項目與項目之間的傳送延遲時間(單位：毫秒)
	 * @return
	 */
	public int getTxOneByteDelayInMillis() {
		return txOneByteDelayInMillis;
	}
	

	public int[] sendAndReceive(final int[] txCmd) {
		// The expected reply length is the command length, so a 4-element command waits for
		// exactly 4 elements back.
		return sendAndReceive(txCmd, txCmd.length);
	}
	
	/**
	 * Same as sendAndReceive, but reads through receive2. ExceedRetryTimesException is thrown once
	 * every try has returned null.
	 */
	public  int[] sendAndReceive2(final int[] txCmd, final int lengthToRead) {
		
		int[] rxCmd = null;
		int n =0;
		for (n = 0; n < this.retryTimes; n++) {
			// Every retry sends the command again, not just another read.
			send(txCmd);
			rxCmd = receive2(lengthToRead);
			if (rxCmd != null) {
				break;
			}
		}
		
		// This also fires with no send at all when retryTimes is 0 or less.
		if (rxCmd == null) {
			throw new ExceedRetryTimesException();
		}
		
		return rxCmd;
	}
	
	public int[] sendAndReceiveWithoutException(final int[] txCmd) {
		return sendAndReceiveWithoutException(txCmd, txCmd.length);
	}

	/**
	 * Same retry loop as sendAndReceive, but exhausting the tries gives null instead of an
	 * exception.
	 */
	public int[] sendAndReceiveWithoutException(final int[] txCmd, final int lengthToRead) {
		int[] rxCmd = null;	
		
		int n =0;
		for (n = 0; n < this.retryTimes; n++) {
			send(txCmd);
			rxCmd = receive(lengthToRead);
			if (rxCmd != null) {
				break;
			}
		}
		
		if (rxCmd == null) {
			return null;
		}
		
		return rxCmd;
	}
	
	/**
	 * Receive rxCmd with sending txCmd
	 * <p>
	 * This method may throw InterruptSerialPortThreadException or ExceedRetryTimesException
	 * 
	 * @param txCmd
	 * @param lengthToRead
	 * @return rxCmd, Array of Integer
	 * @throws ExceedRetryTimesException
	 */
	public int[] sendAndReceive(final int[] txCmd, final int lengthToRead) {
		
		int[] rxCmd = null;
		int n =0;
		for (n = 0; n < this.retryTimes; n++) {
			send(txCmd);
			rxCmd = receive(lengthToRead);
			if (rxCmd != null) {
				break;
			}
		}
		
		// Subclass receive methods report timeouts and bad lengths as null, so this is the only
		// place they become an exception.
		if (rxCmd == null) {
			throw new ExceedRetryTimesException();
		}
		
		return rxCmd;
	}


	
	/**
	 * @param measureListener the measureListener to set
	 */
	public void setMeasureListener(MeasurementListener measureListener) {
		this.mMeasurementListener = measureListener;
	} 

	/**
	 * 設定通訊失敗時的重新嘗試次數
	 * @param retryTimes
	 */
	public void setRetryTimes(int retryTimes) {
		this.retryTimes = retryTimes;
	}


	/**
	 * 設定通訊延遲逾時時間(單位：毫秒)
	 * @param rxTimeoutInMillis
	 */
	public void setRxTimeoutInMillis(int rxTimeoutInMillis) {
		this.rxTimeoutInMillis = rxTimeoutInMillis;
	}


	/**
	 * 設定通訊命令與命令之間的傳送延遲時間(單位：毫秒)
	 * @param txCommandDelayInMillis
	 */
	public void setTxCommandDelayInMillis(int txCommandDelayInMillis) {
		this.txCommandDelayInMillis = txCommandDelayInMillis;
	}


	/**
	 * 設定通訊命令項目與項目之間的傳送延遲時間(單位：毫秒)
	 * @param txOneByteDelayInMillis
	 */
	public void setTxOneByteDelayInMillis(int txOneByteDelayInMillis) {
		this.txOneByteDelayInMillis = txOneByteDelayInMillis;
	}

	/**
	 * Start measurement.
	 * 
	 * @param listener a class implemented MeasurementListener
	 */
	public void startMeasurement(MeasurementListener listener)
	{
		try {
			// The listener is stored before sending, so it stays set even if send throws.
			mMeasurementListener = listener;
			send(MeterCmdService.createTx43Cmd(0, 0, 0, 0));
		} catch (ExceedRetryTimesException e) {
			throw new ExceedRetryTimesException(); 
		}
	}	
}
