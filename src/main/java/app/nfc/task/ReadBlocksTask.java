/*
 * Reads totalBytes / 4 blocks from an NFC tag starting at startBlock, using one library read call
 * on the calling thread. It then hands the answer bytes to result.getData as unsigned ints, or
 * calls result.tagNotDetect when the read returns non-zero.
 */
package app.nfc.task;

import android.content.Context;
import android.nfc.Tag;

import com.velveria.pclinklibrary.nfcv.stnfcm24LRBasicOperation;
import com.velveria.pclinklibrary.util.Helper;
import com.velveria.pclinklibrary.util.NFCUtil;

public class ReadBlocksTask implements Runnable {

    public final Context context;
    public final Tag tag;
    public final int startBlock;
    public final int totalBytes;
    public final NFCUtil.onResult result;

    public ReadBlocksTask(Context context, Tag tag, int startBlock, int totalBytes, NFCUtil.onResult result) {
        this.context = context;
        this.tag = tag;
        this.startBlock = startBlock;
        this.totalBytes = totalBytes;
        this.result = result;
    }

    @Override
    public void run() {
        Context context = this.context;
        Tag tag = this.tag;
        int startBlock = this.startBlock;
        int totalBytes = this.totalBytes;
        NFCUtil.onResult result = this.result;

        stnfcm24LRBasicOperation basicOperation;
        byte[] startingBlockNumber;
        byte[] howManyBlocksToRead;
        byte[] blockLimitBytes = {(byte) 0x07, (byte) 0xFF};
        int numberOfBlockToRead = 0;
        String blockLimit;
        // Integer division: totalBytes 10 requests 2 blocks, dropping the last 2 bytes, and any
        // totalBytes below 4 requests 0 blocks.
        int blocks = totalBytes / 4;
        startingBlockNumber = Helper.ConvertIntTo2bytesHexaFormat(startBlock);
        howManyBlocksToRead = Helper.ConvertIntTo2bytesHexaFormat(blocks);

        blockLimit = Helper.ConvertHexBytesToString(blockLimitBytes, 2);
        int ret;

        int[] values = null;
        basicOperation = new stnfcm24LRBasicOperation(context);
        ret = basicOperation.m24LRReadBasicOp(tag, startingBlockNumber, howManyBlocksToRead, blockLimit);
        if (ret == 0) {
            // =====================================//
            // Success to read tag
            // =====================================//

            numberOfBlockToRead = basicOperation.ReadMultipleBlockAnswer.length - 1;
            // get all blocks data, so get data start from 1
            values = new int[numberOfBlockToRead];
            // Skipping index 0, an answer of 9 bytes gives 8 values.
            for (int i = 1; i < basicOperation.ReadMultipleBlockAnswer.length; i++) {
                // Masking with 0xFF turns the signed byte into 0 to 255, e.g. (byte) 0xF0, which
                // is -16, becomes 240.
                values[i - 1] = (0xFF & basicOperation.ReadMultipleBlockAnswer[i]);
            }

            // hexdump print
            final int width = 8;
            int index, i;
            int datalen = numberOfBlockToRead;
            int offset = 0;
            int buflen = datalen;

            if (buflen > 0) {
                for (index = offset; index < offset + buflen; ) {
                    String.format("Addr  %04x:", index - offset);
                    for (i = 0; i < width; i++) {
                        if (index + i >= offset + buflen) {
                            break;
                        }
                        String.format("  %02x", values[index + i]);
                    }

                    System.getProperty("line.separator");
                    index += width;
                }
            }
            // The count passed is the number of values, that is the answer bytes after the first,
            // not the number of blocks requested.
            result.getData(values, numberOfBlockToRead);
        } else {
            // Every non-zero return is reported as tagNotDetect, whatever its cause, and getData
            // is not called.
            result.tagNotDetect();
        }
    }

}
