/*
 * Delivers the "data" object of a JSON reply to a handler. A network failure posts
 * ObjectRetryNotifier to the UI thread, which sends 0. A parsed reply whose status code is not 1
 * also posts ObjectFailureNotifier, which sends 0. The data message is still sent from the
 * callback's own thread either way.
 */
package com.velvivio.tallavo.model.connect;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.flyingwing.android.util.Utils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求回调：把 data 对象发给 handler
 */
public class ObjectDataCallback implements Callback {

    public final Context context;
    public final Handler handler;

    public ObjectDataCallback(ConnectEvent event, Context local_context, Handler local_handler) {
        context = local_context;
        handler = local_handler;
    }

    /**
     * The context must be an Activity, since it is cast to post the notifier.
     */
    @Override
    public void onFailure(Call call, IOException e) {
        ((Activity) context).runOnUiThread(new ObjectRetryNotifier(this));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String body_string = response.body().string();
        // An empty body, or text that is not JSON, sends nothing at all.
        if (body_string.length() == 0) {
            return;
        }
        JSONObject msg = null;
        try {
            msg = new JSONObject(body_string);
        } catch (JSONException e) {
        }
        if (msg != null) {
            int status_code = Utils.getJSONObjectInJO(msg, "status").optInt("code");
            // Only a non-1 code, including a missing one read as 0, triggers the extra 0 message;
            // the data object follows regardless.
            if (status_code != 1) {
                ((Activity) context).runOnUiThread(new ObjectFailureNotifier(this));
            }
            Message handler_msg = Message.obtain(handler);
            handler_msg.obj = Utils.getJSONObjectInJO(msg, "data");
            if (handler != null) {
                handler.sendMessage(handler_msg);
            }
        }
    }
}
