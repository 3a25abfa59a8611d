package com.velveria.pclinklibrary.nfcv;

import android.content.Context;
import android.nfc.Tag;
import android.nfc.tech.NfcV;

import com.velveria.pclinklibrary.util.NFCUtil;

/**
 * Block read and write on an ST M24LR (ISO 15693, NfcV) tag. Block addresses are two bytes, high
 * byte first, and are sent with the protocol extension flag so addresses above 255 work. Both
 * operations return 0 on success and 1 on failure.
 */
public class stnfcm24LRBasicOperation {

	/** ISO 15693 request flags: high data rate (0x02) with protocol extension (0x08). */
	public static final byte REQUEST_FLAGS = (byte) 0x0A;
	/** ISO 15693 Write Single Block. */
	public static final byte CMD_WRITE_SINGLE_BLOCK = (byte) 0x21;

	public final Context context;

	/** Status byte followed by the data bytes of the last successful read. */
	public byte[] ReadMultipleBlockAnswer;

	public stnfcm24LRBasicOperation(Context context) {
		this.context = context;
	}

	/**
	 * Reads the number of blocks in howManyBlocks from startingBlock through
	 * NFCUtil.SendReadMultipleBlockCommandCustom2; blockLimit is the 4-hex-digit last readable
	 * address passed on to it. On success ReadMultipleBlockAnswer holds status 0x00 and the data.
	 */
	public int m24LRReadBasicOp(Tag tag, byte[] startingBlock, byte[] howManyBlocks,
			String blockLimit) {
		byte[] answer = new NFCUtil().SendReadMultipleBlockCommandCustom2(tag, startingBlock,
				howManyBlocks, true, false, blockLimit);
		if (answer == null || answer[0] != 0x00) {
			return 1;
		}
		ReadMultipleBlockAnswer = answer;
		return 0;
	}

	/**
	 * Writes one 4-byte block. The tag answers status 0x00 on success.
	 */
	public int m24LRWriteBasicOp(Tag tag, byte[] blockAddress, byte[] data) {
		byte[] command = new byte[4 + data.length];
		command[0] = REQUEST_FLAGS;
		command[1] = CMD_WRITE_SINGLE_BLOCK;
		command[2] = blockAddress[1];
		command[3] = blockAddress[0];
		System.arraycopy(data, 0, command, 4, data.length);

		NfcV nfcTag = NfcV.get(tag);
		try {
			nfcTag.close();
			nfcTag.connect();
			byte[] answer = nfcTag.transceive(command);
			nfcTag.close();
			return (answer != null && answer.length > 0 && answer[0] == 0x00) ? 0 : 1;
		} catch (Exception e) {
			return 1;
		}
	}
}
