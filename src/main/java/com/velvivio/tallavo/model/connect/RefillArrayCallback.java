/*
 * Handles a refill request whose reply carries a "data" array. A network failure runs
 * RefillEmptyMessageRunnable on the UI thread, which sends 0 and shows no text. A parsed reply
 * with a status code other than 1 posts RefillToastRunnable, which shows the refill-failed text
 * and sends 0. The array is still sent as a message object. An empty or non-JSON body sends
 * nothing.
 */
package com.velvivio.tallavo.model.connect;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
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
 * 补药请求回调：状态异常时显示提示，再把 data 数组发给 handler
 */
public class RefillArrayCallback implements Callback {

    public final Context context;
    public final Handler handler;
    /**
     * Read only by RefillToastRunnable, to load the refill-failed text.
     */
    public final Resources resources;

    public RefillArrayCallback(ConnectEvent event,
                               Context local_context, Handler local_handler, Resources local_resources) {
        context = local_context;
        handler = local_handler;
        resources = local_resources;
    }

    /**
     * Unlike the bad-status path, a network failure shows no Toast, only the 0 message.
     */
    @Override
    public void onFailure(Call call, IOException e) {
        ((Activity) context).runOnUiThread(new RefillEmptyMessageRunnable(this));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String body_string = response.body().string();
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
            // A missing code reads as 0 through optInt, so it also shows the Toast.
            if (status_code != 1) {
                ((Activity) context).runOnUiThread(new RefillToastRunnable(this));
            }
            JSONArray arr = Utils.getJSONArrayInJO(msg, "data");
            Message handler_msg = Message.obtain(handler);
            handler_msg.obj = arr;
            if (handler != null) {
                handler.sendMessage(handler_msg);
            }
        }
    }
}
