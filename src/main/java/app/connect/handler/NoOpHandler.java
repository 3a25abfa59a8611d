/*
 * Handler callback that ignores every message and returns false, leaving each one to the Handler's
 * own handleMessage.
 */
package app.connect.handler;

import android.os.Handler;
import android.os.Message;

import com.velvivio.tallavo.model.connect.ConnectEvent;

public class NoOpHandler
implements Handler.Callback {

    public NoOpHandler(ConnectEvent event) {
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }
}
