/*
 * Writes data to an NFC tag one four-byte block at a time, starting at startBlock. Each written
 * block index is reported through setData; the first failed index goes to setDataFailed and stops
 * the loop, and setDataFinished is called afterwards in both cases.
 */
package app.nfc.task;

import android.content.Context;
import android.nfc.Tag;

import com.velveria.pclinklibrary.nfcv.stnfcm24LRBasicOperation;
import com.velveria.pclinklibrary.util.Helper;
import com.velveria.pclinklibrary.util.NFCUtil;

import java.util.Arrays;

public class WriteBlocksTask implements Runnable {

    public final Context context;
    public final Tag tag;
    public final int startBlock;
    public final byte[] data;
    public final NFCUtil.onResult result;

    public WriteBlocksTask(Context context, Tag tag, int startBlock, byte[] data, NFCUtil.onResult result) {
        this.context = context;
        this.tag = tag;
        this.startBlock = startBlock;
        this.data = data;
        this.result = result;
    }

    @Override
    public void run() {
        Context context = this.context;
        Tag tag = this.tag;
        int startBlock = this.startBlock;
        byte[] data = this.data;
        NFCUtil.onResult result = this.result;

        int ret = 0;
        // Integer division drops trailing bytes: 10 bytes write 2 blocks and leave bytes 8 and 9
        // unwritten, while fewer than 4 bytes write nothing but still report finished.
        int blockNumber = data.length / 4;

        byte[] startingBlockNumber;
        stnfcm24LRBasicOperation basicOperation;
        basicOperation = new stnfcm24LRBasicOperation(context);
        for (int i = 0; i < blockNumber; i++) {
            startingBlockNumber = Helper.ConvertIntTo2bytesHexaFormat(startBlock + i);
            // Block i takes bytes i*4 to i*4+3, e.g. i = 2 writes data[8..11] to block startBlock
            // + 2.
            ret = basicOperation.m24LRWriteBasicOp(tag, startingBlockNumber, Arrays.copyOfRange(data, i * 4, i * 4 + 4));
            if (ret != 0) {
                result.setDataFailed(i);
                break;
            }
            result.setData(i);
        }
        result.setDataFinished();
    }

}
