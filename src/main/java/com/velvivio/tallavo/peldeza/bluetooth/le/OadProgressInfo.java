package com.velvivio.tallavo.peldeza.bluetooth.le;

public class OadProgressInfo {
    public int iBytes;
    public short iBlocks;
    public int nBytes;
    public short nBlocks;

    public int mTick;
    public double mRemainTime;

    public double mProgress;

    /**
     * len counts 4-byte words, as in ImageInfo.len. For example, len 4096 gives nBytes 16384 and
     * nBlocks 1024, so a block is 16 bytes. A len above 8191 overflows nBytes' intended range only
     * if it is negative as a short.
     */
    public OadProgressInfo(short len) {
        iBytes = 0;     // The bytes has been transferred
        iBlocks = 0;    // The blocks has been transferred
        nBytes = len * Liif7BleApi.HAL_FLASH_WORD_SIZE;   // The number of bytes
        nBlocks = (short)(len / 4); // The number of blocks

        mTick = 0;
        mRemainTime = 0.0;     // estimated remaining time
        mProgress = 0.0;
    }
}
