/*
 * Handles messages from the doctor invitation queue by accepting them automatically. The "msg"
 * string is parsed as an envelope whose MsgBody must itself be JSON. The envelope's DeliveryTag
 * and the body's patient_id go to a new thread running InviteReplyTask. Messages are dropped when
 * no account is logged in or either JSON level fails to parse, and false is always returned.
 */
package com.velvivio.tallavo.view;

import android.os.Handler;
import android.os.Message;

import com.velvivio.tallavo.model.storage.StorageInteractor;

import org.json.JSONException;
import org.json.JSONObject;

public class PatientInviteHandler implements Handler.Callback {
    public PatientInviteHandler(Main main) {
    }

    @Override
    public boolean handleMessage(Message msg) {
        String jsonString = msg.getData().getString("msg");
        StorageInteractor instance = StorageInteractor.getInstance();
        // Consider logout when the callback is executing.
        String _loginAccount = instance.readLoginAccount();
        if (_loginAccount.length() == 0) return false;
        JSONObject jsonObject = null;
        JSONObject jsonMessage = null;
        try {
            jsonObject = new JSONObject(jsonString);
        } catch (JSONException ignored) {
        }
        if (jsonObject != null) {
            try {
                jsonMessage = new JSONObject(jsonObject.optString("MsgBody"));
            } catch (JSONException ignored) {
            }
            if (jsonMessage == null) return false;
            long deliveryTag = jsonObject.optLong("DeliveryTag");
            String patientId = jsonMessage.optString("patient_id");
            // Reply to the invitation off the main thread.
            new Thread(new InviteReplyTask(this, instance, patientId, deliveryTag)).start();
        }
        return false;
    }
}
