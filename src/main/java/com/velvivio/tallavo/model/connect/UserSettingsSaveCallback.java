/*
 * Handles the reply to a user-settings upload. A network failure hands the five requested values
 * to UserSettingsLocalSaveRunnable on the UI thread. A reply sends any status code other than 1,
 * copies two flags from the returned "data" object into Global, then sends that object to the
 * handler. A non-empty data object becomes the saved settings and clears the local pending copy.
 * An empty one makes this callback merge the requested values into the pending copy, the same way
 * the failure runnable does.
 */
package com.velvivio.tallavo.model.connect;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.flyingwing.android.util.Utils;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.model.storage.StorageInteractor;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户设置上传回调：无返回数据时把设置存到本地，否则保存返回的设置
 */
public class UserSettingsSaveCallback implements Callback {

    public final Context context;
    public final Handler handler;
    /**
     * Each of these five is a string, and an empty one means leave that setting unchanged during a
     * local merge.
     */
    public final String hasSound;
    public final String ringtoneName;
    public final String useLed;
    public final String useWrongPillAlert;
    public final String canNotify;

    public UserSettingsSaveCallback(ConnectEvent event,
                                Context local_context, Handler local_handler,
                                String has_sound, String ringtone_name,
                                String use_led, String use_wrong_pill_alert, String can_notify) {
        context = local_context;
        handler = local_handler;
        hasSound = has_sound;
        ringtoneName = ringtone_name;
        useLed = use_led;
        useWrongPillAlert = use_wrong_pill_alert;
        canNotify = can_notify;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        ((Activity) context).runOnUiThread(new UserSettingsLocalSaveRunnable(this));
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
        JSONObject user_setting = Utils.getJSONObjectInJO(msg, "data");
        // optBoolean returns false for an absent key, so an empty data object sets both Global
        // flags to false even though the requested values are only kept locally.
        Global.hasSound = user_setting.optBoolean("has_sound");
        Global.wrongPillAlert = user_setting.optBoolean("use_wrong_pill_alert");
        // The handler receives the returned object before any storage write happens.
        Message handler_msg = Message.obtain(handler);
        handler_msg.obj = user_setting;
        if (handler != null) {
            handler.sendMessage(handler_msg);
        }

        StorageInteractor interactor = StorageInteractor.getInstance();
        // Empty data is handled like a failed upload: the requested values are kept in the local
        // pending copy.
        if (user_setting.length() == 0) {
            user_setting = interactor.readUserSettingLocalSync();
            // With no pending copy, the merge starts from the last saved settings.
            if (user_setting.length() == 0) {
                user_setting = interactor.readUserSettingSync();
            }
            try {
                if (hasSound.length() > 0) {
                    user_setting.put("has_sound", hasSound);
                }
                if (ringtoneName.length() > 0) {
                    user_setting.put("ringtone_name", ringtoneName);
                }
                if (useLed.length() > 0) {
                    user_setting.put("use_tallavo_led", useLed);
                }
                if (useWrongPillAlert.length() > 0) {
                    user_setting.put("use_wrong_pill_alert", useWrongPillAlert);
                }
                if (canNotify.length() > 0) {
                    user_setting.put("can_notify", canNotify);
                }
            } catch (Exception e) {
            }
            // Runs even if a put threw, writing what was merged so far.
            interactor.writeUserSettingLocalSync(user_setting);
        } else {
            interactor.writeUserSettingSync(user_setting);
            // After the returned settings are saved, the pending copy is reset to an empty object,
            // which the merge paths above treat as nothing pending.
            interactor.writeUserSettingLocalSync(new JSONObject());
        }
    }
}
