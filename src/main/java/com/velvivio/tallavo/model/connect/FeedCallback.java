/*
 * Turns a list request's reply into handler messages. A network failure ends as message 0 through
 * FeedFailureNotifier on the UI thread. A JSON reply sends its status code when that code is not
 * 1, then always sends the "data" array as a message object.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求回调：状态异常时发送状态码，再把 data 数组发给 handler
 */
public class FeedCallback implements Callback {

    public final Context context;
    public final Handler handler;

    public FeedCallback(ConnectEvent event, Context local_context, Handler local_handler) {
        context = local_context;
        handler = local_handler;
    }

    /**
     * The context is cast to Activity to reach runOnUiThread, so it must be an Activity.
     */
    @Override
    public void onFailure(Call call, IOException e) {
        ((Activity) context).runOnUiThread(new FeedFailureNotifier(this));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String body_string = response.body().string();
        // An empty body, and below a body that is not JSON, sends no message at all.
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
            // A code of 1 stays silent. Any other code, e.g. 5, goes out as what=5 before the data
            // message.
            if (handler != null && status_code != 1) {
                handler.sendEmptyMessage(status_code);
            }
            JSONArray arr = Utils.getJSONArrayInJO(msg, "data");
            if (handler != null) {
                Message handler_msg = Message.obtain(handler);
                handler_msg.obj = arr;
                handler.sendMessage(handler_msg);
            }
        }
    }
}
