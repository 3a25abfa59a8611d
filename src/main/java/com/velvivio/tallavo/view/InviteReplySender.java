/*
 * Accepts a patient invitation: it reads the stored profile, builds a reply with status
 * "Accepted", the user's uuid and the task's patient id, and publishes it to the "patient_reply"
 * queue. Only after that does it acknowledge the invite's delivery tag. run works on whatever
 * thread calls it, which is the thread InviteReplyTask runs on.
 */
package com.velvivio.tallavo.view;

import com.velvivio.tallavo.model.connect.TCLRabbitMqClient;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteReplySender implements Runnable {
    public final InviteReplyTask task;

    public InviteReplySender(InviteReplyTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        JSONObject jsonObject = task.interactor.readProfileSync();
        JSONObject jsonMessage = new JSONObject();
        try {
            jsonMessage.put("permission_status", "Accepted");
            jsonMessage.put("user_id", task.interactor.optUuid(jsonObject));
            jsonMessage.put("patient_id", task.patientId);
        } catch (JSONException ignored) { }
        TCLRabbitMqClient.sendQueue("patient_reply", jsonMessage.toString());
        TCLRabbitMqClient.ackQueue(task.deliveryTag);
    }
}
