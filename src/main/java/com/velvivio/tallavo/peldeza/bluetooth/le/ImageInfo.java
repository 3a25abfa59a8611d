package com.velvivio.tallavo.peldeza.bluetooth.le;

/**
 * Header fields that Utils.readImageInfo reads from the start of a firmware image file.
 */
public class ImageInfo {
    public short ver;   // (Bit0 = 1) ? image_B : image_A
    public short len;   // Image length in words

    public char imgType;

    public byte[] uid = new byte[4]; // image identification
}
