/*
 * Wraps Android NFC work for an activity: checking the adapter and opening its settings, building
 * the foreground-dispatch PendingIntent and three intent filters, writing a text/plain NDEF
 * message to a tag, and probing whether a tag is still in range. For NfcV tags, techDiscovered and
 * techWrite check the offset and size, then hand block reads or writes to ReadBlocksTask or
 * WriteBlocksTask on a low-priority thread, passing the caller's onResult callback along. The two
 * instance methods build raw NfcV read frames by hand; the chunked one calls the single-frame one
 * once per 32-block window and trims the joined data down to the requested blocks. The class has
 * no fields, so no state is kept between calls.
 */
package com.velveria.pclinklibrary.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.provider.Settings;
import android.widget.Toast;

import app.nfc.task.ReadBlocksTask;
import app.nfc.task.WriteBlocksTask;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * 此类为操控NFC功能方法
 * 
 * 
 */
public class NFCUtil {

	/**
	 * 设置 NFC 回调
	 */
	public static interface onResult {

		/**
		 * 取得指定区块数据
		 * 
		 * @param result
		 *            区块数据
		 * @param length
		 *            区块数据长度
		 */
		public void getData(int[] result, int length);

		/**
		 * 设置指定区块数据
		 * 
		 * @param result
		 *            写入回传值
		 */
		public void setData(int result);

		/**
		 * 取得指定区块数据 Task 结束
		 */
		public void setDataFinished();

		/**
		 * 设置指定区块数据 Task 遭遇错误
		 * 
		 * @param offsetBlock
		 *            发生错误区段指标
		 */
		public void setDataFailed(int offsetBlock);

		/**
		 * 未偵測到 Tag
		 */
		public void tagNotDetect();
	}

	/**
	 * Tag 類型
	 */
	public enum NfcTagTypes {
		/**
		 * 未知類型
		 */
		NFC_TAG_TYPE_UNKNOWN,

		/**
		 * Type 1 (NDEF)
		 */
		NFC_TAG_TYPE_1,

		/**
		 * Type 2 (NDEF)
		 */
		NFC_TAG_TYPE_2,

		/**
		 * Type 3 (NDEF)
		 */
		NFC_TAG_TYPE_3,

		/**
		 * Type 4 (NDEF)
		 */
		NFC_TAG_TYPE_4A,

		/**
		 * Type 4 (NDEF)
		 */
		NFC_TAG_TYPE_4B,

		/**
		 * Type A (Non-NDEF)
		 */
		NFC_TAG_TYPE_A,

		/**
		 * Type B (Non-NDEF)
		 */
		NFC_TAG_TYPE_B,

		/**
		 * Type F (Non-NDEF)
		 */
		NFC_TAG_TYPE_F,

		/**
		 * Type V (Non-NDEF)
		 */
		NFC_TAG_TYPE_V,
	}

	/**
	 * 確認是否開啟 NFC 功能
	 * 
	 * @param activity
	 * @return
	 */
	public static NfcAdapter checkNFCFunction(final Activity activity) {
		// Adapter
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);

		// 判斷是否有 NFC 硬體
		if (adapter == null) {
			// 沒有 NFC 設備
		} else {

			// 判斷是否有開啟 NFC 使用權限
			if (!adapter.isEnabled()) {
				// When NFC is off, the settings screen is opened but the disabled adapter is still
				// returned, so a non-null result does not mean NFC is usable; callers should check
				// isEnabled again once the user comes back.
				activity.startActivity(new Intent(
						Settings.ACTION_WIRELESS_SETTINGS));

			}
			return adapter;
		}

		// Null is returned only when the device has no NFC hardware.
		return null;
	}

	/**
	 * 確認是否需要開啟 NFC 功能
	 * 
	 * @param activity
	 * @return
	 */
	public static boolean needOpenNFCFunction(Activity activity) {
		// adapter
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);

		// 判斷是否有 NFC 硬體
		if (adapter == null) {
			// No hardware gives false, the same answer as an enabled adapter, so false alone does
			// not mean NFC is ready to use.
			return false;
		}

		if (!adapter.isEnabled()) {
			return true;
		}

		return false;
	}

	/*
	 * 取得 NFC 固定參數
	 */
	public static PendingIntent initNFC(Activity activity,
			IntentFilter[] arryIT) {
		// NFC 動作排程接收器
		PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0,
				new Intent(activity, activity.getClass())
						.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

		// 處理 NDEF 訊息
		IntentFilter iFilter = new IntentFilter(
				NfcAdapter.ACTION_NDEF_DISCOVERED);

		// 處理內容無法識別類型
		IntentFilter iFilter2 = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);

		// 處理內容支援類型
		IntentFilter iFilter3 = new IntentFilter(
				NfcAdapter.ACTION_TECH_DISCOVERED);

		// 設定 intent filter 監聽類型
		try {
			// With this type set, the NDEF filter only matches plain-text MIME payloads; other
			// tags can still reach the activity through the tag and tech filters.
			iFilter.addDataType("text/plain");
		} catch (IntentFilter.MalformedMimeTypeException e) {
		}

		// 設定 NFC 規則
		arryIT[0] = iFilter;
		// The caller's array must have at least three slots, or this throws
		// ArrayIndexOutOfBoundsException; index 0 holds the NDEF filter set just above.
		arryIT[1] = iFilter2;
		arryIT[2] = iFilter3;
		// The intent reopens this same activity class with FLAG_ACTIVITY_SINGLE_TOP, so if that
		// activity is on top, a tag event reaches it through onNewIntent and no new instance is
		// made.
		return pendingIntent;
	}

	/*
	 * 寫入NFC 使用text/plain
	 */
	public static NdefMessage getStringAsNdef(String stringData) {
		// getBytes uses the platform default charset; for example "hi" gives a 2-byte payload in a
		// single record with an empty id.
		byte[] textBytes = stringData.getBytes();
		// The MIME type bytes together with TNF_MIME_MEDIA mark the record as text/plain, which is
		// the type the NDEF filter in initNFC matches.
		byte[] type = "text/plain".getBytes();
		NdefRecord textRecord = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, type,
				new byte[0], textBytes);
		return new NdefMessage(new NdefRecord[] { textRecord });
	}

	/**
	 * 顯示字串
	 * 
	 * @param activity
	 * @param title
	 */
	public static void toast(Activity activity, String title) {
		// Toast needs a thread with a Looper, normally the UI thread, so writeTag should be called
		// there when showMessage is true.
		Toast.makeText(activity, title, Toast.LENGTH_SHORT).show();
	}

	public static boolean writeTag(Activity activity, NdefMessage message,
			Tag tag, boolean showMessage) {

		// The serialized message length is checked against the tag capacity below; for example, a
		// 40-byte message fits a tag whose max size is 48 but is rejected by one of 32.
		int size = message.toByteArray().length;
		int blocks = size / 4;

		try {
			// Ndef.get gives null for a tag that is not NDEF-formatted, which sends control to the
			// NdefFormatable branch.
			Ndef ndef = Ndef.get(tag);
			if (ndef != null) {
				ndef.connect();

				if (!ndef.isWritable()) {
					if (showMessage == true) {
						toast(activity, "Tag is read-only.");
					}
					return false;
				}

				if (ndef.getMaxSize() < size) {
					if (showMessage == true) {
						toast(activity, "Tag capacity is " + ndef.getMaxSize()
								+ " bytes, message is " + size + " bytes.");
					}
					return false;
				}

				// writeNdefMessage can throw IOException or FormatException; both reach the outer
				// catch and produce "Failed to write tag".
				ndef.writeNdefMessage(message);
				if (showMessage == true) {
					toast(activity, "Wrote message to pre-formatted tag.");
				}
				return true;

			} else {

				// A blank but formattable tag is formatted and gets the message in one step
				// through format(message).
				NdefFormatable format = NdefFormatable.get(tag);
				if (format != null) {

					try {
						format.connect();
						format.format(message);
						if (showMessage == true) {
							toast(activity, "Formatted tag and wrote message");
						}
						return true;
					} catch (IOException e) {
						// This catch only handles IOException; a FormatException from format goes
						// on to the outer catch instead.
						if (showMessage == true) {
							toast(activity, "Failed to format tag.");
						}
						return false;
					}

				} else {
					if (showMessage == true) {
						toast(activity, "Tag doesn't support NDEF.");
					}
					return false;
				}
			}

		} catch (Exception e) {
			if (showMessage == true) {
				toast(activity, "Failed to write tag");
			}
			return false;
		}
	}

	/**
	 * Ping NFC Tag
	 * 
	 * @param tag
	 * @return true -> still there ; false -> tag has lost
	 */
	public static boolean pingTag(Tag tag) {
		// The tag is classified only to choose which technology to connect with for the probe; the
		// type itself is never returned.
		NfcTagTypes tagType = NfcTagTypes.NFC_TAG_TYPE_UNKNOWN;
		List<String> techList = Arrays.asList(tag.getTechList());

		// NDEF
		Ndef ndefTag = Ndef.get(tag);
		if (ndefTag != null) {
			// A type 4 NDEF tag with neither NfcA nor NfcB stays UNKNOWN, and an NDEF type not
			// listed here becomes V only when NfcV is in the tech list.
			if (ndefTag.getType().equals("org.nfcforum.ndef.type1")) {
				tagType = NfcTagTypes.NFC_TAG_TYPE_1;
			} else if (ndefTag.getType().equals("org.nfcforum.ndef.type2")) {
				tagType = NfcTagTypes.NFC_TAG_TYPE_2;
			} else if (ndefTag.getType().equals("org.nfcforum.ndef.type3")) {
				tagType = NfcTagTypes.NFC_TAG_TYPE_3;
			} else if (ndefTag.getType().equals("org.nfcforum.ndef.type4")) {
				if (techList.contains(NfcA.class.getName())) {
					tagType = NfcTagTypes.NFC_TAG_TYPE_4A;
				} else if (techList.contains(NfcB.class.getName())) {
					tagType = NfcTagTypes.NFC_TAG_TYPE_4B;
				}
			} else if (techList.contains(NfcV.class.getName())) {
				tagType = NfcTagTypes.NFC_TAG_TYPE_V;
			}
		} else {

			// Without NDEF, an IsoDep tag is treated as type 4A or 4B, and any other tag gets a
			// plain A, B, F or V type, checked in that order.
			IsoDep isoDepTag = IsoDep.get(tag);
			// Non-NDEF
			if (isoDepTag != null) {
				if (techList.contains(NfcA.class.getName())) {
					tagType = NfcTagTypes.NFC_TAG_TYPE_4A;
				} else if (techList.contains(NfcB.class.getName())) {
					tagType = NfcTagTypes.NFC_TAG_TYPE_4B;
				}
			} else {
				if (techList.contains(NfcA.class.getName())) {
					tagType = NfcTagTypes.NFC_TAG_TYPE_A;
				} else if (techList.contains(NfcB.class.getName())) {
					tagType = NfcTagTypes.NFC_TAG_TYPE_B;
				} else if (techList.contains(NfcF.class.getName())) {
					tagType = NfcTagTypes.NFC_TAG_TYPE_F;
				} else if (techList.contains(NfcV.class.getName())) {
					tagType = NfcTagTypes.NFC_TAG_TYPE_V;
				}
			}
		}

		// Type 4 Tag 需要连线判断
		if (tagType == NfcTagTypes.NFC_TAG_TYPE_4A) {
			// Only 4A is probed through IsoDep; a 4B tag falls through to the NDEF or
			// NdefFormatable probe below.
			IsoDep isoDepTag = IsoDep.get(tag);
			if (isoDepTag != null) {
				try {
					// Closing first drops any connection this object may still hold, so connect
					// starts fresh; a tag that has left the field makes connect throw IOException,
					// which gives false.
					isoDepTag.close();
					isoDepTag.connect();

					if (isoDepTag.isConnected()) {
						isoDepTag.close();
						return true;
					} else {
						isoDepTag.close();
						return false;
					}
				} catch (IOException e) {
					return false;
				}
			}
		}

		// NFC-V Tag 需要连线判断
		if (tagType == NfcTagTypes.NFC_TAG_TYPE_V) {
			// NfcV tags are probed the same way as 4A: close, connect, read isConnected, then
			// close again.
			NfcV nfcTag = NfcV.get(tag);
			if (nfcTag != null) {
				try {
					nfcTag.close();
					nfcTag.connect();

					if (nfcTag.isConnected()) {
						nfcTag.close();
						return true;
					} else {
						nfcTag.close();
						return false;
					}
				} catch (IOException e) {
					return false;
				}
			}
		}

		// NDEF Tag 直接判断
		if (ndefTag == null) {
			// With no Ndef, the tag is probed through NdefFormatable; if it has neither, control
			// goes straight to the final false.
			NdefFormatable ndefFormat = NdefFormatable.get(tag);
			if (ndefFormat != null) {
				try {
					ndefFormat.close();
					ndefFormat.connect();

					if (ndefFormat.isConnected()) {
						ndefFormat.close();
						return true;
					} else {
						ndefFormat.close();
					}
				} catch (IOException e) {
					return false;
				}
			}
		} else {
			// Only IOException is caught in these probes; any other exception from close or
			// connect passes up to the caller.
			try {
				ndefTag.close();
				ndefTag.connect();

				if (ndefTag.isConnected()) {
					ndefTag.close();
					return true;
				} else {
					ndefTag.close();
				}
			} catch (IOException e) {
				return false;
			}
		}
		// Reached when no probe applied, for example an UNKNOWN tag with neither Ndef nor
		// NdefFormatable, or when a connect left isConnected false.
		return false;
	}

	/**
	 * techDiscovered 重要程式区段
	 * 
	 * @param context
	 * @param intent
	 * @param offsetBlock
	 * @param collectBlockNum
	 * @param result
	 */
	public static void techDiscovered(Context context, Intent intent,
			int offsetBlock, int collectBlockNum, onResult result) {
		String action = intent.getAction();

		if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
				|| NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
			byte[] tagId = intent
					.getByteArrayExtra(NfcAdapter.EXTRA_ID);
			Tag detectedTag = intent
					.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			// With no tag extra, the method returns without calling any onResult method.
			if (detectedTag == null) {
				return;
			}

			String[] fixedTech = detectedTag.getTechList();

			// Only tags that list NfcV are read; any other tag is ignored with no callback.
			if (Arrays.asList(fixedTech).contains(NfcV.class.getName())) {
				boolean readFlag = true;

				// A read starts only when offsetBlock >= 0 and collectBlockNum > 0; for example,
				// offset 0 with count 4 starts a task, while offset -1 or count 0 does nothing.
				if (offsetBlock >= 0) {
					readFlag = true;
				} else {
					readFlag = false;
				}

				if (collectBlockNum <= 0) {
					readFlag = false;
				}

				if (readFlag) {
					// The read runs on its own thread so tag I/O does not block the caller, and
					// the task gets the callback object.
					Thread xt = new Thread(new ReadBlocksTask(context,
							detectedTag, offsetBlock, collectBlockNum, result));
					// MIN_PRIORITY is 1, so the worker runs at priority 2.
					xt.setPriority(Thread.MIN_PRIORITY + 1);
					xt.start();
				}
			}
		}
	}

	/**
	 * 
	 * @param context
	 * @param detectedTag
	 * @param intentAction
	 * @param tagId
	 * @param offsetBlock
	 * @param writeData
	 * @param result
	 */
	public static void techWrite(Context context, Tag detectedTag,
			String intentAction, byte[] tagId, int offsetBlock,
			byte[] writeData, onResult result) {
		// Unlike techDiscovered, the tag and action are passed in directly, so a write can use a
		// tag kept from an earlier intent.
		if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intentAction)
				|| NfcAdapter.ACTION_TECH_DISCOVERED.equals(intentAction)) {
			if (detectedTag == null) {
				return;
			}

			String[] fixedTech = detectedTag.getTechList();

			if (Arrays.asList(fixedTech).contains(NfcV.class.getName())) {
				boolean writeFlag = true;

				if (offsetBlock >= 0) {
					writeFlag = true;
				} else {
					writeFlag = false;
				}

				// An empty writeData starts no task and calls no callback, the same as a negative
				// offset.
				if (writeData.length <= 0) {
					writeFlag = false;
				}

				if (writeFlag) {
					Thread xt = new Thread(new WriteBlocksTask(context,
							detectedTag, offsetBlock, writeData, result));
					xt.setPriority(Thread.MIN_PRIORITY + 1);
					xt.start();
				}
			}
		}
	}

	/**
	 * Builds one of four frame layouts: with UID and extended addressing it is 13 bytes, with UID
	 * only 12, with extended addressing only 5, and with neither 4. byteAddress[1] is sent before
	 * byteAddress[0]; without extended addressing only byteAddress[1] is sent.
	 */
	public byte[] SendReadMultipleBlockCommand(Tag detectedTag, byte[] byteAddress,
			byte numberOfBlock, boolean flagExtendAddressing, boolean flagHasUid) {

		byte[] arr;

		byte RequestFlags = (byte) 0x23;

		// The counter starts at 1 and returns at 3, so the second exception ends the retries.
		int errorCounter = 1;

		boolean tryagain;
		// This one-byte 0x01 is what the caller gets if both attempts throw before any response;
		// SendReadMultipleBlockCommandCustom2 treats 0x01 as a failure and returns it as is.
		byte[] result = new byte[1];
		result[0] = (byte) 0x01;

		byte[] commandByte;

		if (flagHasUid) {
			if (flagExtendAddressing) {
				commandByte = new byte[4 + 8 + 1];
				commandByte[0] = 0x2A;
				commandByte[1] = RequestFlags;
				commandByte[10] = byteAddress[1];
				commandByte[11] = byteAddress[0];
				commandByte[12] = numberOfBlock;
			} else {
				commandByte = new byte[4 + 8];
				commandByte[0] = 0x22;
				commandByte[1] = RequestFlags;
				commandByte[10] = byteAddress[1];
				commandByte[11] = numberOfBlock;
			}
		} else {
			if (flagExtendAddressing) {
				commandByte = new byte[5];
				commandByte[0] = 0x0A;
				commandByte[1] = RequestFlags;
				commandByte[2] = byteAddress[1];
				commandByte[3] = byteAddress[0];
				commandByte[4] = numberOfBlock;
			} else {
				commandByte = new byte[4];
				commandByte[0] = 0x02;
				commandByte[1] = RequestFlags;
				commandByte[2] = byteAddress[1];
				commandByte[3] = numberOfBlock;
			}

		}

		tryagain = true;

		while (tryagain) {
			try {
				NfcV nfcTag = NfcV.get(detectedTag);

				if (flagHasUid) {

					// Bytes 2 to 9 take the first eight bytes of the tag id on every attempt; an
					// id shorter than eight bytes throws, and that counts as a failed attempt.
					commandByte[2] = detectedTag.getId()[0];
					commandByte[3] = detectedTag.getId()[1];
					commandByte[4] = detectedTag.getId()[2];
					commandByte[5] = detectedTag.getId()[3];
					commandByte[6] = detectedTag.getId()[4];
					commandByte[7] = detectedTag.getId()[5];
					commandByte[8] = detectedTag.getId()[6];
					commandByte[9] = detectedTag.getId()[7];
				}

				// Each attempt closes and reconnects before sending the frame.
				nfcTag.close();
				nfcTag.connect();

				arr = nfcTag.transceive(commandByte);
				result = arr;

				// The loop stops once the response's first byte is 0x00 or 0x01; an empty response
				// throws on arr[0] and counts as a failed attempt.
				if ((0x01 == arr[0])
						|| (0x00 == arr[0])) {
					tryagain = false;
				}
			} catch (Exception ex) {
				errorCounter++;
				if (errorCounter == 3)
					return result;
			}
		}

		return result;
	}

	/**
	 * Reads blockCount blocks from byteAddress in aligned chunks of 32 blocks (128 bytes) and
	 * returns a status byte followed by blockCount * 4 data bytes. For example, start 70 and
	 * count 10 give aligned start 64 and one loop. That read covers blocks 64 to 95, and data
	 * bytes 25 to 64 of the result are copied out.
	 */
	public byte[] SendReadMultipleBlockCommandCustom2(Tag detectedTag,
			byte[] byteAddress, byte[] blockCount, boolean flagExtendAddressing,
			boolean flagHasUid ,String blockLimit) {

		int blockCounterStart = Helper.Convert2bytesHexaFormatToInt(byteAddress);

		int nmr = Helper.Convert2bytesHexaFormatToInt(blockCount);
		
		// Integer division rounds down to a multiple of 32, so reads start on a 32-block boundary;
		// for example, 100 becomes 96.
		int blockAddressStart = blockCounterStart / 32 * 32;
		byte[] byte_blockNmrStart = Helper
				.ConvertIntTo2bytesHexaFormat(blockAddressStart);

		byte[] resultOnly = new byte[nmr * 4 + 1];
		// This gives loop = ceil(nmr / 32); for example, a count of 40 gives 2 chunks.
		int remain = nmr % 32;

		int loop;
		if (remain == 0) {
			loop = nmr / 32;
		} else {
			loop = (nmr / 32) + 1;
		} 

		boolean flag_readOK = true;

		// Holds one status byte plus 128 data bytes per chunk (32 blocks of 4 bytes each).
		byte[] result = new byte[loop * 128 + 1];
		byte[] limitBytes;

		// blockLimit is forced to four digits and turned into bytes; index 0 is compared with the
		// high address byte and index 1 with the low.
		limitBytes = Helper.ConvertStringToHexBytes(Helper.StringForceDigit(blockLimit,4));
		
		int startOffset = 0;

		for (int i = 0; i < loop; i++) {
			// Each group of 8 chunks spans 256 blocks, so i / 8 raises the high byte. For example,
			// with start 64, chunk 1 gives high 0 and low 96, and chunk 8 gives high 1 and low 64.
			int addressHigh = byte_blockNmrStart[0] + i / 8; // high byte
			int addressLow = byte_blockNmrStart[1] + (i * 32) - 256 * addressHigh; // generate address
															// by order

			if (byte_blockNmrStart[0] < 0) { // int-negatif to byte
				// Java bytes are signed, so address bytes from 0x80 to 0xFF read as negative;
				// adding 256 brings them back to 128..255, so 0xC0 (-64) becomes 192.
				addressHigh = (byte_blockNmrStart[0] + 256) + (i / 8);
			} 

			if (byte_blockNmrStart[1] < 0) { // int-negatif to byte
				addressLow = (byte_blockNmrStart[1] + 256 + (i * 32)) - 256 * addressHigh;
			}

			// skip blocks past the limit derived from the password
			if (addressLow > limitBytes[1] && addressHigh > limitBytes[0]) {
				continue;
			} 

			byte[] addressBytes = new byte[2];
			addressBytes[0] = (byte) addressHigh;
			addressBytes[1] = (byte) addressLow;

			// Each chunk call passes count byte 31, and 128 data bytes are then copied from the
			// response after its status byte.
			byte[] chunk = SendReadMultipleBlockCommand(detectedTag, addressBytes,
					(byte) 31, flagExtendAddressing, flagHasUid);

			if (0 == chunk[0]) {

			} else {
				// Any nonzero status clears the flag, so the final status becomes 0xAF even if
				// later chunks read well.
				flag_readOK = false;
			}

			if (0x01 == chunk[0]) {

				// A 0x01 status stops the whole read and hands back that chunk, including the
				// default 0x01 from failed retries.
				return chunk;

			}

			if (i == 0) {
				// The first chunk also copies its status byte to result[0]; later chunks skip it,
				// so chunk 1 fills result[129..256]. A response shorter than 129 bytes makes the
				// copy throw, and the chunk is returned with status 1.
				for (int ii = 0; ii <= 128; ii++) {
					try {
						result[ii] = chunk[ii]; 
						 
					} catch (Exception ec) {
						chunk[0] = 1;
						return chunk;
					}
				}
			} else {
				for (int ii = 1; ii <= 128; ii++) {

					try {
						result[(i * 128) + ii] = chunk[ii];
					} catch (Exception ec) {
						chunk[0] = 1;
						return chunk;
					}

				}
			}
		}

		startOffset = blockCounterStart % 32;

		// Skips the bytes of blocks before the start: for start 100, aligned start 96 gives offset
		// 4 blocks, or 16 bytes, so with count 3, result[17..28] is copied to resultOnly[1..12].
		startOffset = startOffset * 4; // compensate -> block of 4 byte

		int blockNmrInByte = nmr * 4; // bln 1 block ada 4 jumlahnya

		for (int i = 1; i <= blockNmrInByte; i++) {
			resultOnly[i] = result[i + startOffset];
		}

		// On success, status 0 from the first chunk is passed through; any failed chunk gives 0xAF
		// instead.
		if (flag_readOK) {
			resultOnly[0] = result[0]; 
		} else {
			resultOnly[0] = (byte) 0xAF;
		}

		return resultOnly;

	}
	
}
