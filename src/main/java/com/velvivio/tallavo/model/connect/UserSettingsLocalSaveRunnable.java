/*
 * Network-failure step for UserSettingsSaveCallback. It sends 0 to the handler, then merges the
 * values the caller tried to upload into the local pending settings and writes them back.
 */
package com.velvivio.tallavo.model.connect;

import com.velvivio.tallavo.model.storage.StorageInteractor;

import org.json.JSONObject;

/**
 * 用户设置上传失败：通知 handler，并把设置存到本地
 */
public class UserSettingsLocalSaveRunnable implements Runnable {

    public final UserSettingsSaveCallback callback;

    public UserSettingsLocalSaveRunnable(UserSettingsSaveCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        if (callback.handler != null) {
            callback.handler.sendEmptyMessage(0);
        }

        StorageInteractor interactor = StorageInteractor.getInstance();
        JSONObject user_setting = interactor.readUserSettingLocalSync();
        // An empty local copy means nothing is pending, so the merge starts from the last saved
        // settings instead.
        if (user_setting.length() == 0) {
            user_setting = interactor.readUserSettingSync();
        }
        try {
            // An empty string leaves that stored value untouched. A non-empty one is put as a
            // string, e.g. "true", not as a boolean.
            if (callback.hasSound.length() > 0) {
                user_setting.put("has_sound", callback.hasSound);
            }
            if (callback.ringtoneName.length() > 0) {
                user_setting.put("ringtone_name", callback.ringtoneName);
            }
            if (callback.useLed.length() > 0) {
                user_setting.put("use_tallavo_led", callback.useLed);
            }
            if (callback.useWrongPillAlert.length() > 0) {
                user_setting.put("use_wrong_pill_alert", callback.useWrongPillAlert);
            }
            if (callback.canNotify.length() > 0) {
                user_setting.put("can_notify", callback.canNotify);
            }
        } catch (Exception e) {
        }
        // Runs even if a put threw, so whatever was merged before the exception is still written.
        interactor.writeUserSettingLocalSync(user_setting);
    }
}
