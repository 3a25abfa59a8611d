/*
 * Holds the header fields that Utils.readImageInfo reads from an image file.
 */
package com.peldeza.bluetooth.le;

public class ImageInfo {
	public short ver;
	public short len;
	public byte[] uid = new byte[4];
	public char imgType;
}
