/*
 * Collects one weight-scale measurement pushed by the meter over a byte buffer, on a background
 * thread instead of a request/reply exchange. The listener constructor starts the reader straight
 * away through getStorageDataRecord, which starts KnvRecordThread only once and always returns
 * null. The thread polls mConnection.mKNVData, keeps the latest 0x33 user-info packet, and turns
 * the next complete 0x55 packet into a WeightScaleRecord. The result reaches the caller through
 * listener.onFinish and getRecord rather than as a return value.
 */
package com.velveria.pclinklibrary.meter;

import android.os.Looper;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.interfaces.getStorageDataRecordInterface;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.WeightScaleRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class GeneralKNVWeightScaleMeter extends AbstractMeter {

	/**
	 * Receives onFinish(null) for every 0x00 or 0x56 byte and onFinish(record) once the loop ends;
	 * it may be null.
	 */
	public getStorageDataRecordInterface listener;
	public KnvRecordThread readerThread;
	/**
	 * Stays null until a 0x55 packet is parsed; the loop condition stops reading as soon as it is
	 * set.
	 */
	public WeightScaleRecord record;

	public static final int MESSAGE_GET_KNV_RECORD                     = 1;
	public static final int MESSAGE_GET_KNV_RECORD_FAILED              = 2;

	/**
	 * Four unsigned values from the latest 0x33 packet: [0] body age, [1] gender, [2] age, [3]
	 * height.
	 */
	public List<Integer> userInfo;
	public List<Integer> measureData;

	/**
	 * This constructor does not start the reader thread; getStorageDataRecord must be called to
	 * start it.
	 */
	public GeneralKNVWeightScaleMeter(AbstractConnection connection, PCLinkLibraryEnum.MeterUsers meterUsersCount) {
		super(connection, meterUsersCount);
	}

	public GeneralKNVWeightScaleMeter(AbstractConnection connection, PCLinkLibraryEnum.MeterUsers meterUsersCount,
									  int txOneByteDelayInMillis, int txCommandDelayInMillis, int rxTimeoutInMillis,
                                      int repeatSendCommandTimes,
                                      getStorageDataRecordInterface listener)
	{
		super(connection, meterUsersCount, txOneByteDelayInMillis, txCommandDelayInMillis, rxTimeoutInMillis, repeatSendCommandTimes);
		this.listener = listener;
		// Starts reading during construction, so the listener must be passed in here to get
		// results; checkUserType runs with User1.
		getStorageDataRecord(0, PCLinkLibraryEnum.User.User1);
	}


	public WeightScaleRecord getRecord() {
		return record;
	}

	@Override
	public AbstractRecord getStorageDataRecord(int index, PCLinkLibraryEnum.User user)
	{
		//check the user specified is one of the users who used this meter
		checkUserType(user);
		// The null check starts the thread at most once, so later calls do not restart reading
		// after a record has been taken.
		if ( readerThread == null ) {
			readerThread = new KnvRecordThread();
			readerThread.start();
		}

		return null;
	}

	@Override
	public boolean clearMeasureRecords(PCLinkLibraryEnum.User user)
	{
		return false;
	}

	public class KnvRecordThread extends Thread {

		@Override
		public void run()
		{

			// Gives this thread a Looper before the loop; Looper.loop at the end then keeps the
			// thread alive after reporting.
			Looper.prepare();

			// The thread keeps polling while a GATT link exists or the connection is flagged
			// mV3KNV, and stops once a record is set.
			while ((AndroidBluetoothConnection.getBluetoothGatt() != null || (mConnection != null && mConnection.mV3KNV)) && (record == null)) {

				if ( mConnection.mKNVData.size() > 0 ) {

					switch (mConnection.mKNVData.get(0)) {
						// user info packet: 0x33 followed by 4 bytes
						case 0x33:
							try {
								if ( mConnection != null && mConnection.mKNVData.size() >= 5 ) {
									userInfo = new ArrayList<>();
									for ( byte i : mConnection.mKNVData.subList(1, 5)) {
										// Masking turns a signed byte into 0–255, e.g. byte -1
										// becomes 255.
										userInfo.add(i & 0xff);
									}
									// Removes the header and four data bytes so the next packet
									// starts at index 0; if fewer than five bytes have arrived,
									// nothing is consumed and the check repeats on a later pass.
									mConnection.mKNVData.subList(0, 5).clear();
								}
							} catch (Exception ex) {
								// ignore and keep reading
							}
							break;
						// measurement packet: 0x55 followed by 11 bytes
						case 0x55:
							// Nothing is parsed until the whole 12-byte packet (header plus 11
							// bytes) is in the buffer and userInfo holds an earlier 0x33 packet.
							if ( userInfo != null && mConnection.mKNVData.size() >= 12 ) {
								measureData = new ArrayList<>();
								for (byte i : mConnection.mKNVData.subList(1, 12)) {
									measureData.add(i & 0xff);
								}

								//將 List 轉成 int[]
                            ArrayList<int[]> result = new ArrayList<>();
                            for (List<Integer> coordinates : new ArrayList<>(Arrays.asList(userInfo, measureData))) {
                                int count = coordinates.size();
                                int[] dest = new int[count];
                                for (int i = 0; i < count; i++) {
                                    dest[i] = coordinates.get(i);
                                }
                                result.add(dest);
                            }

								Date mTime = Calendar.getInstance().getTime();
								PCLinkLibraryEnum.GenderType mGender =  userInfo.get(1) == 0 ? PCLinkLibraryEnum.GenderType.Female : PCLinkLibraryEnum.GenderType.Male;
								int mHeight = userInfo.get(3);
								// Big-endian 16-bit value in tenths: bytes 0x02, 0xBC give 700, so
								// the weight is about 70.0.
								int mBody = measureData.get(0)<<8 | measureData.get(1);
								double mWeight = (double) (0.1F * mBody);

								int mAge = userInfo.get(2);
								int mBodyMesgIdx = 0;
								// Height is divided by 100 before squaring, and the quotient is
								// rounded to one decimal: 70.0 at 175 gives 70 / 3.0625 = 22.857,
								// shown as 22.9. A zero height gives a BMI of 0.
								double mBmi = mHeight > 0 ? (double) Math.round((float)mWeight / Math.pow(mHeight / 100.0, 2.0D) * 10.0D) / 10.0D : 0.0D;
								// 0xFFFF in any 16-bit field, and 255 in the water byte below, is
								// stored as 0 instead of a measured value.
								int mPdSum = (measureData.get(4)<<8 | measureData.get(5)) == 65535 ? 0 : Integer.valueOf((measureData.get(4)<<8 | measureData.get(5)));
								int mFat = (measureData.get(2)<<8 | measureData.get(3)) == 65535 ? 0 : Integer.valueOf((measureData.get(2)<<8 | measureData.get(3)));
								double mBodyFat = (double) (0.1F * mFat);

								int mBodyAge = userInfo.get(0);
								int mMass = (measureData.get(6)<<8 | measureData.get(7)) == 65535 ? 0 : Integer.valueOf((measureData.get(6)<<8 | measureData.get(7)));
								double mLeanBodyMass = (double) (0.1F * mMass);

								int mBone = (measureData.get(8)<<8 | measureData.get(9)) == 65535 ? 0 : Integer.valueOf((measureData.get(8)<<8 | measureData.get(9)));
								double mBoneMass = (double) (0.1F * mBone);

								float mBodyWater = measureData.get(10) == 255 ? 0.0F : 0.1F * measureData.get(10);

								record = new WeightScaleRecord(result, mTime, mBodyMesgIdx, mGender, mHeight, mWeight, mAge, mBmi, mPdSum, mBodyFat, mBodyAge, mLeanBodyMass, mBoneMass, mBodyWater);

							}
							break;
						// 0x00 and 0x56: finish without a record
						case 0x00:
						// This reports a finish with no record to the listener and drops the byte.
						// It does not end the loop.
						case 0x56:
							if ( listener != null) {
								listener.onFinish(null);
							}
							mConnection.mKNVData.remove(0);
					}
					// This break sits outside the switch, so it leaves the while loop; the parsed
					// 0x55 bytes stay in the buffer.
					if (record != null) { // 當拿到 Record 結束 thread
						break;
					}

				}
				// Yields between polls, because the loop busy-waits for bytes instead of blocking.
				Thread.yield();
			}

			if ( listener != null)
				listener.onFinish(record);

			Looper.loop();
		}
	}

}
