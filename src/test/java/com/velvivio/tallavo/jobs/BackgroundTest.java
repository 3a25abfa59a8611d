package com.velvivio.tallavo.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;

import com.velvivio.tallavo.App;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.receiver.FiveMinuteWakeUpReceiver;
import com.velvivio.tallavo.service.AutoSyncJobService;
import com.velvivio.tallavo.service.ScheduleService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;


@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bootStartsTheServiceWhoseWakeUpRearmsItself_andTheJobRefreshesTheProfile() throws Exception {
        App.signIn("1400005");
        App.settle(500);
        shadowOf(app).clearStartedServices();

        // boot: the receiver starts the schedule service, which sets the five-minute wake-up
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ScheduleService.class.getName(), start.getComponent().getClassName());
        assertEquals("START", start.getAction());
        ServiceController<ScheduleService> service = Robolectric.buildService(ScheduleService.class, start).create().startCommand(0, 1);
        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
        ShadowAlarmManager alarms = shadowOf(alarmManager);
        PendingIntent wakeUp = wakeUp(alarms);
        assertNotNull(wakeUp);
        // the wake-up asks for the next one
        alarmManager.cancel(wakeUp);
        wakeUp.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(wakeUp(alarms));
        service.destroy();

        // the app schedules the periodic job; with a token it fetches the profile (me)
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(Global.mJobId);
        assertEquals(AutoSyncJobService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());
        StorageInteractor storage = StorageInteractor.getInstance();
        storage.writeProfileSync(new JSONObject());
        Robolectric.buildService(AutoSyncJobService.class).create().get().onStartJob(null);
        assertTrue(App.waitFor(10, () -> storage.readProfileSync().length() > 0));
    }

    @Test
    public void reLoginReminderAtMostOnceADayAndOnlyInTheBackground() {
        StorageInteractor storage = StorageInteractor.getInstance();
        storage.writeLoginTokenExpiredSync("1");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        AutoSyncJobService job = Robolectric.buildService(AutoSyncJobService.class).create().get();

        App.foreground(false);
        job.onStartJob(null);
        assertEquals(1, shadowOf(notifications).size());
        notifications.cancelAll();
        job.onStartJob(null);
        assertEquals("same day", 0, shadowOf(notifications).size());

        storage.writeReLoginTimeSync(System.currentTimeMillis() - 24 * 60 * 60 * 1000L - 1000);
        App.foreground(true);
        job.onStartJob(null);
        assertEquals("app in front", 0, shadowOf(notifications).size());
        App.foreground(false);
        job.onStartJob(null);
        assertEquals("a day later", 1, shadowOf(notifications).size());
    }

    private static PendingIntent wakeUp(ShadowAlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(FiveMinuteWakeUpReceiver.class.getName())) {
                return alarm.operation;
            }
        }
        return null;
    }
}
