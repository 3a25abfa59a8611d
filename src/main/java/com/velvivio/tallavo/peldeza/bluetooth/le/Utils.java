package com.velvivio.tallavo.peldeza.bluetooth.le;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import com.velvivio.tallavo.view.widget.DensityUtility;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * General utility methods for the Liif7 protocol, image headers and toolbar titles
 */

public class Utils {
    public static final String TAG = Liif7BleApi.class.getSimpleName();

    public static final int BOX_TIME_BYTES = 4; // bytes in the box time

    /**
     * Box epoch. The calendar uses the device's default time zone, so box times are counted from
     * local midnight, not UTC.
     */
    public static final GregorianCalendar BASE_DATE = new GregorianCalendar(2000,
            Calendar.JANUARY, 1, 0, 0, 0);

    public static final DateFormat DATE_TIME_FORMAT = DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM, DateFormat.MEDIUM);

    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static final char IMAGE_TYPE_A = 'A';
    public static final char IMAGE_TYPE_B = 'B';

    /**
     * Converts the tallavo's little-endian seconds since 2000-01-01 into epoch milliseconds
     */
    public static long parseBoxTime(byte[] boxTimeBytes) {
        long boxTimeFromEpoch = 0;
        Utils.bytesToHex(boxTimeBytes);
        // Exactly four bytes are read. A shorter array throws, and extra bytes are ignored.
        for (int i = 0; i < BOX_TIME_BYTES; i++) {
            long u8byte = boxTimeBytes[i] & 0xFF; // force unsigned
            // Unsigned 32-bit little-endian value. For example, {0x3C, 0x01, 0, 0} is 0x013C = 316
            // seconds.
            boxTimeFromEpoch += u8byte << (8 * i); // bytes in LSB first
        }
        // Done in long arithmetic, so the full unsigned 32-bit range, about 136 years of seconds,
        // converts without overflow.
        return BASE_DATE.getTimeInMillis() + (boxTimeFromEpoch * 1000);
    }

    /**
     * Returns textual representation of given bytes
     */
    public static String bytesToHex(byte[] bytes) {
        // Two uppercase hex digits per byte. For example, {0x0A, (byte) 0xFF} gives "0AFF". A null
        // array throws.
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Stretches the toolbar title across the toolbar and centers its text
     * @param navigation together with force, selects the narrower end padding
     * @param force whether to add end padding to the title
     */
    public static void centerTitle(AppCompatActivity act, boolean navigation, boolean force) {
        // Build a collection with all views that are found
        ArrayList<View> titles = new ArrayList<View>();
        // Collects every view whose text matches the activity title.
        act.getWindow().getDecorView().findViewsWithText(titles, act.getTitle(), View.FIND_VIEWS_WITH_TEXT);
        if (titles.size() > 0) {
            AppCompatTextView title = null;
            // With several matches, only one whose parent is a Toolbar is taken. If none is, the
            // method changes nothing.
            if (titles.size() != 1) {
                for (View poss: titles) {
                    if (poss.getParent() instanceof Toolbar) {
                        // The cast assumes the matched view is an AppCompatTextView. Any other
                        // type throws ClassCastException.
                        title = (AppCompatTextView) poss;
                        break;
                    }
                }
            }
            else {
                title = (AppCompatTextView) titles.get(0);
            }
            if (title != null) {
                ViewGroup.LayoutParams layoutParams = title.getLayoutParams();
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                title.setLayoutParams(layoutParams);
                title.setTextAlignment(title.TEXT_ALIGNMENT_CENTER);
                title.setGravity(Gravity.CENTER);

                // End padding is set only when force is true: 48dp without navigation, 16dp with
                // it. Otherwise the existing padding stays.
                if (!navigation && force) {
                    title.setPadding(0, 0, DensityUtility.INSTANCE.DP2Pixel(act, 48.0F), 0);
                }
                else if (navigation && force) {
                    title.setPadding(0, 0, DensityUtility.INSTANCE.DP2Pixel(act, 16.0F), 0);
                }
            }
        }
    }

    /**
     * Packs all chambers into a byte
     * @param chambers one flag per chamber, mapped to bit i of the byte, or null
     * @param isExpirationAlarm whether the top bit of the byte is raised
     * @return bitwise packed byte
     */
    public static byte packChambers(boolean[] chambers, boolean isExpirationAlarm) {
        // Byte.MIN_VALUE is 0x80, the top bit, which marks an expiration alarm.
        byte result = isExpirationAlarm ? Byte.MIN_VALUE : 0;

        if (chambers == null) {
            return result;
        }

        for (int i = 0; i < chambers.length; ++i) {
            if (chambers[i]) {
                // Chamber i sets bit i. For example, {true, false, true} gives 0x05. Only indices
                // 0 to 7 fall in the byte, and index 7 shares the expiration bit.
                result |= (1 << i);
            }
        }
        return result;
    }

    /**
     * Parses chamber data into alarm or key data
     * @param data chamber data byte array
     * @param chambReg number of chambers in tallavo model
     * @return key data instance, or null on error
     */
    public static Liif7KeyData parseChamberKeyData(byte[] data, int chambReg) {
        // The payload must be exactly 5 bytes: 4 little-endian time bytes, then one chamber
        // bitmask byte.
        if (data == null || data.length != 5) {
            return null;
        }

        Liif7KeyData keyData = new Liif7KeyData(chambReg);

        keyData.timeMilliSec = Utils.parseBoxTime(Arrays.copyOf(data, BOX_TIME_BYTES));
        byte chamberData = data[BOX_TIME_BYTES];
        for (int j = 0; j < chambReg; j++) {
            // Bit j gives chamber j. For j of 8 or more, the arithmetic shift yields the byte's
            // sign bit.
            keyData.chamberStatus[j] = (chamberData >> j & 1) > 0;
        }

        StringBuilder sb = new StringBuilder();
        for (boolean chamberState : keyData.chamberStatus) {
            sb.append(chamberState ? "O" : "X");
        }

        DATE_TIME_FORMAT.format(new Date(keyData.timeMilliSec));
        sb.toString();
        return keyData;
    }

    /**
     * Reads one header block and closes the stream in every case. Little-endian layout: bytes 4-5
     * are the version, 6-7 the length in words, and 8-11 the uid. A buf shorter than 12 bytes
     * throws.
     */
    public static ImageInfo readImageInfo(InputStream stream, byte[] buf) {
        if (null == stream)
            return null;

        if (null == buf)
            buf = new byte[16];

        try {
            stream.read(buf, 0, buf.length);
        }
        catch (IOException e) {
            return null;
        }
        finally {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }

        ImageInfo info = new ImageInfo();

        info.ver = bytesToShort(buf[5], buf[4]);
        info.len = bytesToShort(buf[7], buf[6]);
        // Bit 0 of the version selects the image: set means B, clear means A.
        info.imgType = ((info.ver & 0x0001) == 0x0001) ? IMAGE_TYPE_B : IMAGE_TYPE_A;

        System.arraycopy(buf, 8, info.uid, 0, 4);

        return info;
    }

    /**
     * Translates milliseconds time into a byte array that tallavo can understand
     * @param timeMilliSec time since epoch in milliseconds
     * @return byte array representation
     */
    public static byte[] toBoxTimeBytes(long timeMilliSec) {
        // This is the inverse of parseBoxTime. The sub-second remainder is truncated toward zero;
        // for example, base + 60500 ms gives 60, which encodes as {0x3C, 0, 0, 0}.
        long sinceBase = timeMilliSec - BASE_DATE.getTimeInMillis();
        // Times before the base give negative seconds. These encode in two's complement, and
        // parseBoxTime reads them back as a large unsigned value.
        int secsSinceBase = (int) (sinceBase / 1000);

        // to little-endian format
        byte[] boxTimeBytes = {
                (byte) (secsSinceBase & 0xFF),
                (byte) ((secsSinceBase >> 8) & 0xFF),
                (byte) ((secsSinceBase >> 16) & 0xFF),
                (byte) ((secsSinceBase >> 24) & 0xFF)
        };
        bytesToHex(boxTimeBytes);
        return boxTimeBytes;
    }

    public static short bytesToShort(byte msb, byte lsb) {
        // lsb is masked to stop sign extension. For example, msb 0x01 and lsb 0xFF give 0x01FF =
        // 511, and msb 0xFF gives a negative short.
        return (short) ((msb << 8) + (lsb & 0xFF));
    }
}
