/*
 * Handles the reply to a wrong-pill record upload. A network failure posts
 * WrongPillRecordLocalRunnable to the UI thread to keep the record locally. A reply sends any
 * status code other than 1, then the "data" object. If that object is empty, the record is added
 * to local storage; the record is built from the schedule id and open time.
 */
package com.velvivio.tallavo.model.connect;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.flyingwing.android.util.Utils;
import com.velvivio.tallavo.model.storage.StorageInteractor;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 错药记录上传回调：无返回数据时把记录存到本地
 */
public class WrongPillRecordCallback implements Callback {

    public final Context context;
    public final Handler handler;
    public final String scheduleId;
    /**
     * Kept as a string and parsed to a long only when the local record is built.
     */
    public final String openTime;

    public WrongPillRecordCallback(ConnectEvent event,
                                Context local_context, Handler local_handler,
                                String schedule_id, String open_time) {
        context = local_context;
        handler = local_handler;
        scheduleId = schedule_id;
        openTime = open_time;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        ((Activity) context).runOnUiThread(new WrongPillRecordLocalRunnable(this));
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
        if (handler != null && status_code != 1) {
            handler.sendEmptyMessage(status_code);
        }
        // This lookup feeds the emptiness check below. The handler's message object comes from a
        // second lookup of the same key.
        JSONObject wrong_pill_item = Utils.getJSONObjectInJO(msg, "data");
        Message handler_msg = Message.obtain(handler);
        handler_msg.obj = Utils.getJSONObjectInJO(msg, "data");
        if (handler != null) {
            handler.sendMessage(handler_msg);
        }

        StorageInteractor interactor = StorageInteractor.getInstance();
        JSONObject reference = new JSONObject();
        // Each put has its own try, so a failure in one still lets the other run. A non-numeric
        // openTime such as "abc" makes parseLong throw and leaves the time out.
        try {
            interactor.putScheduleId(reference, scheduleId);
        } catch (Exception e) {
        }
        try {
            interactor.putPushHistoryOpenTime(reference, Long.parseLong(openTime));
        } catch (Exception e) {
        }
        // Only an empty data object stores the record locally. A non-empty one means nothing
        // further is saved here.
        if (wrong_pill_item.length() == 0) {
            interactor.addSelfWrongPillLocalByIdSync(reference);
        }
    }
}
