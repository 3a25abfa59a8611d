/*
 * Caches a loaded pill list on the bottle activity and relays it to a second handler when one is
 * given.
 */
package app.tallavo.listeners.schedule;

import android.os.Handler;
import android.os.Message;

import com.velvivio.tallavo.view.schedule.SchedulePillBottle;

import org.json.JSONArray;

public class PillListForwarder implements Handler.Callback {
    private final SchedulePillBottle bottle;
    private final Handler handler;

    public PillListForwarder(SchedulePillBottle bottle, Handler handler) {
        this.bottle = bottle;
        this.handler = handler;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // If obj is not a JSONArray, the pillArray already on the bottle is kept and forwarded
        // instead.
        if(msg.obj instanceof JSONArray) bottle.pillArray = (JSONArray) msg.obj;
        if(null != handler){
            // Message.obtain(handler) sets that handler as the target, so the list reaches its
            // callback on the handler's own thread.
            Message msgNew = Message.obtain(handler);
            msgNew.obj = bottle.pillArray;
            handler.sendMessage(msgNew);
        }
        return false;
    }
}
