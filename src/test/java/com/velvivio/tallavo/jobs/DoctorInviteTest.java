package com.velvivio.tallavo.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;
import com.velvivio.tallavo.App;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.connect.TCLRabbitMqClient;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.Main;
import com.velvivio.tallavo.view.doctorinvite.DoctorInvitationEula;
import com.velvivio.tallavo.view.doctorinvite.DoctorInvitationIntegrationNotice;
import com.velvivio.tallavo.view.doctorinvite.DoctorInvitationMain;
import com.velvivio.tallavo.view.home.HomeShowFeedMessage;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;

/** Needs the broker of stubs/server/rabbitmq.sh; starts it when it does not answer. */
@RunWith(RobolectricTestRunner.class)
public class DoctorInviteTest {

    private static Connection doctor;
    private static Channel channel;

    @BeforeClass
    public static void broker() throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setUri("amqps://app-user:RABBITMQ_PASSWORD@mq.example:5671/tallavo");
        factory.useSslProtocol(SSLContext.getDefault());
        try {
            doctor = factory.newConnection();
        } catch (java.io.IOException notRunning) {
            Process p = new ProcessBuilder("bash", "stubs/server/rabbitmq.sh").inheritIO().start();
            assertEquals("stubs/server/rabbitmq.sh", 0, p.waitFor());
            doctor = factory.newConnection();
        }
        channel = doctor.createChannel();
        channel.queueDeclare("patient_reply", true, false, false, null);
    }

    @AfterClass
    public static void close() throws Exception {
        doctor.close();
    }

    @Test
    public void invitationIsAcceptedByItself_andAMessageOpensTheFeedMessage() throws Exception {
        App.signIn("1400004");
        String account = StorageInteractor.getInstance().readLoginAccount();
        String uuid = StorageInteractor.getInstance().optUuid(StorageInteractor.getInstance().readProfileSync());
        assertTrue("consumers ready", App.waitFor(20, () -> !TCLRabbitMqClient.INSTANCE.getConsumerTagInvitation().isEmpty()
                && !TCLRabbitMqClient.INSTANCE.getConsumerTagMessage().isEmpty()));
        channel.queuePurge("patient_reply");

        publish("doctor_invite" + account, "{\"patient_id\":\"pat-14\",\"doctor_name\":\"Dr Lee\"}");
        JSONObject reply = reply();
        assertEquals("Accepted", reply.getString("permission_status"));
        assertEquals("pat-14", reply.getString("patient_id"));
        assertEquals(uuid, reply.getString("user_id"));

        publish("doctor_message" + account, "{\"doctor_name\":\"Dr Lee\",\"content\":\"See you Monday\"}");
        assertTrue(App.waitFor(10, () -> shadowOf().peekNextStartedActivity() != null));
        Activity feed = App.next(0);
        assertEquals(HomeShowFeedMessage.class, feed.getClass());
        assertTrue(App.views(feed.getWindow().getDecorView(), TextView.class).stream()
                .anyMatch(t -> t.getText().toString().contains("See you Monday")));
    }

    @Test
    public void invitationScreensRunWhenStartedWithTheDelivery() throws Exception {
        TCLRabbitMqClient.open();   // as Main does when it starts
        channel.queuePurge("patient_reply");
        String delivery = new JSONObject().put("QueneName", "doctor_invite").put("DeliveryTag", 0)
                .put("MsgBody", "{\"patient_id\":\"pat-15\",\"doctor_name\":\"Dr Lee\"}").toString();

        Activity main = Robolectric.buildActivity(DoctorInvitationMain.class,
                new Intent().putExtra("doctor_invite", delivery)).setup().get();
        main.findViewById(R.id.doctor_invitation_main_btn_next).performClick();
        assertEquals("Accepted", reply().getString("permission_status"));
        assertEquals(Main.class.getName(), shadowOf().getNextStartedActivity().getComponent().getClassName());

        // EULA from the vendor host, then decline: the reply says so and the notice follows
        Activity eula = Robolectric.buildActivity(DoctorInvitationEula.class,
                new Intent().putExtra("doctor_invite", delivery)).setup().get();
        TextView text = eula.findViewById(R.id.doctor_invitation_eula_context);
        assertTrue(App.waitFor(10, () -> text.getText().length() > 0));
        eula.findViewById(R.id.doctor_invitation_eula_btn_cancel).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("Declined", reply().getString("permission_status"));
        Activity notice = App.next(0);
        assertEquals(DoctorInvitationIntegrationNotice.class, notice.getClass());
        notice.findViewById(R.id.doctor_invitation_integration_notice_btn_ok).performClick();
        assertEquals(Main.class.getName(), shadowOf().getNextStartedActivity().getComponent().getClassName());
    }

    private static org.robolectric.shadows.ShadowApplication shadowOf() {
        return org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
    }

    private static void publish(String queue, String body) throws Exception {
        channel.queueDeclare(queue, true, false, false, null);
        channel.basicPublish("", queue, null, body.getBytes(StandardCharsets.UTF_8));
    }

    /** The next reply on patient_reply (waits up to 10 s). */
    private static JSONObject reply() throws Exception {
        GetResponse[] got = new GetResponse[1];
        assertTrue("reply on patient_reply", App.waitFor(10, () -> {
            try {
                return (got[0] = channel.basicGet("patient_reply", true)) != null;
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        }));
        assertNotNull(got[0]);
        return new JSONObject(new String(got[0].getBody(), StandardCharsets.UTF_8));
    }
}
