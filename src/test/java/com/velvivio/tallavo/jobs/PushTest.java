package com.velvivio.tallavo.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velvivio.tallavo.App;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.service.CustomFirebaseMessagingService;
import com.velvivio.tallavo.view.home.HomeShowFeedMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static final String MEMBER = "\"member\":{\"uuid\":\"m1\",\"name\":\"Bea\",\"phone\":\"+15551400099\",\"gender\":1}";
    private static final String SCHEDULE = "\"schedule\":{\"uuid\":\"s1\",\"name\":\"Morning\",\"schedule_time\":\"08:00\",\"frequence\":1,\"weekday\":\"\"}";
    private static final String PILL = "\"schedule_pill\":{\"uuid\":\"p1\",\"name\":\"Aspirin\",\"product_name\":\"\"}";

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Test
    public void reminderOpensTheMessageInMainOrNotifiesInTheBackground() {
        App.signIn("1400003");
        CustomFirebaseMessagingService push = Robolectric.buildService(CustomFirebaseMessagingService.class).create().get();
        String reminder = "{" + MEMBER + ",\"reminder\":{\"message\":\"Take your pills\",\"audio\":\"\"}}";

        App.foreground(true);
        push.onMessageReceived(data(4, reminder));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(HomeShowFeedMessage.class, App.next(0).getClass());

        App.foreground(false);
        push.onMessageReceived(data(4, reminder));
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals("MY_REMINDER_MESSAGE_NOTIFICATION", opens.getAction());
        assertEquals(reminder, opens.getStringExtra("reminder_notification"));

    }

    @Test
    public void newTokenGoesToPhones() throws Exception {
        App.signIn("1400006");
        // Firebase hands a new token to the one service the manifest routes MESSAGING_EVENT to
        ResolveInfo target = app.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        FirebaseMessagingService service = Robolectric.buildService(
                Class.forName(target.serviceInfo.name).asSubclass(FirebaseMessagingService.class)).create().get();
        service.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-1400006"));
        // the token is stored once the server has taken it
        assertTrue(App.waitFor(10, () -> "tok-1400006".equals(StorageInteractor.getInstance().readFCMToken())));
    }

    @Test
    public void backgroundNotifiesEveryType_frontBroadcastsOnlyRemindersLowStockAndMissedDoses() {
        CustomFirebaseMessagingService push = Robolectric.buildService(CustomFirebaseMessagingService.class).create().get();
        String[][] messages = {
                {"1", "{" + MEMBER + "," + SCHEDULE + ",\"status\":\"1\"}"},   // missed
                {"1", "{" + MEMBER + "," + SCHEDULE + ",\"status\":\"3\"}"},   // taken
                {"2", "{" + MEMBER + ",\"invite_family\":true}"},
                {"3", "{" + MEMBER + ",\"device\":{\"uuid\":\"d1\",\"name\":\"Box\"}}"},
                {"4", "{" + MEMBER + ",\"reminder\":{\"message\":\"Hi\"}}"},
                {"7", "{" + MEMBER + "," + PILL + "}"},
                {"8", "{" + MEMBER + "}"},
                {"9", "{" + MEMBER + "}"},
                {"10", "{" + MEMBER + "," + PILL + "}"},
                {"20", "{}"},   // no BP meter stored: nothing
                {"21", "{}"},   // no BG meter stored: nothing
        };

        App.foreground(false);
        for (String[] m : messages) push.onMessageReceived(data(Integer.parseInt(m[0]), m[1]));
        assertEquals(9, shadowOf(notifications).size());
        push.onMessageReceived(notificationOnly("Hello", "World"));
        assertEquals(10, shadowOf(notifications).size());

        notifications.cancelAll();
        shadowOf(app).clearBroadcastIntents();
        App.foreground(true);
        for (String[] m : messages) push.onMessageReceived(data(Integer.parseInt(m[0]), m[1]));
        assertEquals(0, shadowOf(notifications).size());
        List<String> inApp = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (!"MY_RECEIVED_NEW_NOTIFICATION".equals(i.getAction())) inApp.add(i.getAction());
        }
        assertEquals(List.of("MY_FAMILY_NOTIFICATION_DOSE_STATUS_MESSAGE", "MY_REMINDER_MESSAGE_NOTIFICATION",
                "MY_SELF_NOTIFICATION_LOW_INVENTORY", "MY_FAMILY_NOTIFICATION_LOW_INVENTORY"), inApp);
    }

    /** A data message as Firebase delivers it: "type" and the JSON payload in "data". */
    private static RemoteMessage data(int type, String json) {
        Bundle b = new Bundle();
        b.putString("from", "sender");
        b.putString("type", String.valueOf(type));
        b.putString("data", json);
        return new RemoteMessage(b);
    }

    private static RemoteMessage notificationOnly(String title, String body) {
        Bundle b = new Bundle();
        b.putString("from", "sender");
        b.putString("gcm.n.e", "1");
        b.putString("gcm.n.title", title);
        b.putString("gcm.n.body", body);
        return new RemoteMessage(b);
    }
}
