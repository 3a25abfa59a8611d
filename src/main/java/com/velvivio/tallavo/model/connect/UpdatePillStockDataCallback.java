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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 低库存请求回调：状态异常时发送状态码，再把 data 对象发给 handler
 */
public class UpdatePillStockDataCallback implements Callback {

    public final Context context;
    public final Resources resources;
    public final Handler handler;

    public UpdatePillStockDataCallback(ConnectEvent event,
                                 Context local_context, Resources local_resources,
                                 Handler local_handler) {
        context = local_context;
        resources = local_resources;
        handler = local_handler;
    }

    /**
     * Network errors get a Toast. A bad status in a parsed response only sends its code, without a
     * Toast.
     */
    @Override
    public void onFailure(Call call, IOException e) {
        ((Activity) context).runOnUiThread(new LowInventoryFailureToastRunnable(this));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String body_string = response.body().string();
        JSONObject msg = null;
        try {
            msg = new JSONObject(body_string);
        } catch (JSONException e) {
        }
        int status_code = Utils.getJSONObjectInJO(msg, "status").optInt("code");
        // A status other than 1 is sent as its own message what. The data object then follows as a
        // second message.
        if (handler != null && status_code != 1) {
            handler.sendEmptyMessage(status_code);
        }
        // Sent whatever the status, so with a bad status the handler receives two messages.
        Message handler_msg = Message.obtain(handler);
        handler_msg.obj = Utils.getJSONObjectInJO(msg, "data");
        if (handler != null) {
            handler.sendMessage(handler_msg);
        }
    }
}
