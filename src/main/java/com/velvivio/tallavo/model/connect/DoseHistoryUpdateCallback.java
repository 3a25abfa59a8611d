package com.velvivio.tallavo.model.connect;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

import com.flyingwing.android.util.Utils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服药记录更新回调：把返回的状态码发给 handler
 */
public class DoseHistoryUpdateCallback implements Callback {

    public final Context context;
    public final Resources resources;
    public final Handler handler;

    public DoseHistoryUpdateCallback(ConnectEvent event,
                                     Context local_context, Resources local_resources,
                                     Handler local_handler) {
        context = local_context;
        resources = local_resources;
        handler = local_handler;
    }

    /**
     * Network errors get a Toast and then 0, on the UI thread. The context must be an Activity.
     */
    @Override
    public void onFailure(Call call, IOException e) {
        ((Activity) context).runOnUiThread(new DoseHistoryUpdateFailureToastRunnable(this));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String body_string = response.body().string();
        JSONObject msg = null;
        try {
            msg = new JSONObject(body_string);
        } catch (JSONException e) {
        }
        // Every code, including 1, goes to the handler as the message what; the caller only
        // treats 1 as the status change being saved.
        int status_code = Utils.getJSONObjectInJO(msg, "status").optInt("code");
        if (handler != null) {
            handler.sendEmptyMessage(status_code);
        }
    }
}
