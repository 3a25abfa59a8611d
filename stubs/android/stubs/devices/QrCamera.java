// Stand-in for the camera behind the QR scanner (zxing-android-embedded's BarcodeView): where the
// camera's decoder thread, having read a QR code in a preview frame, hands the decoded text to the
// view's result handler, this hands it a text that is "in front of the camera".
package stubs.devices;

import android.os.Handler;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;

import java.lang.reflect.Field;

public final class QrCamera {
    private QrCamera() {}

    /** The camera sees a QR code holding the text: the view gets it as a decoded frame. */
    public static void show(BarcodeView view, String text) {
        try {
            Field f = BarcodeView.class.getDeclaredField("resultHandler");
            f.setAccessible(true);
            Handler resultHandler = (Handler) f.get(view);
            BarcodeResult result = new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null);
            Message.obtain(resultHandler, com.google.zxing.client.android.R.id.zxing_decode_succeeded, result).sendToTarget();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
