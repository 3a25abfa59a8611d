package com.velvivio.tallavo.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.velvivio.tallavo.App;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.connect.ConnectEvent;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.receiver.NotificationActionReceiver;
import com.velvivio.tallavo.receiver.NotificationReceiver;
import com.velvivio.tallavo.service.ScheduleService;
import com.velvivio.tallavo.view.Main;
import com.velvivio.tallavo.view.history.HistoryCalendar;
import com.velvivio.tallavo.view.history.HistoryDetails;
import com.flyingwing.android.widget.CustomRecyclerAdapter;
import pyxis.uzuki.live.actionsheet.ActionSheet;
import com.velvivio.tallavo.view.home.HomeAlarm;
import com.velvivio.tallavo.view.fragment.FragHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void homeShowsNextDoseRateAndFeedsAndMarksFeedRead() {
        Main main = App.signIn("0109001");
        String token = StorageInteractor.getInstance().readLoginToken();
        long now = System.currentTimeMillis();
        addSchedule(main, utc(now + 3600_000L));
        String uuid = StorageInteractor.getInstance().optUuid(StorageInteractor.getInstance().readSchedulesAllSync(null, true, true).optJSONObject(0));
        // yesterday's dose taken: the server answers with a "taken" feed and a 100 % rate
        ConnectEvent.getInstance().addEatHistory(main, token, "0", now, now + 3600_000L - 86400_000L, uuid, "", false, null);
        App.settle(1500);

        Main again = Robolectric.buildActivity(Main.class).setup().get();
        FragHome home = home(again);
        View panel = home.requireView().findViewById(R.id.home_dose_status_view);
        assertTrue(App.tick(10, () -> panel.getVisibility() == View.VISIBLE));
        assertEquals(again.getString(R.string.common_next_dose), text(home, R.id.home_view_txt_dose_status));
        assertEquals(again.getString(R.string.home_adherence, "100"), text(home, R.id.home_view_txt_dose_adherence));
        RecyclerView feeds = home.requireView().findViewById(R.id.recycleview_home_feeds);
        assertTrue(App.waitFor(10, () -> feeds.getAdapter() != null && feeds.getAdapter().getItemCount() == 1));
        feeds.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        feeds.layout(0, 0, 1080, 1920);
        String doseTime = new SimpleDateFormat(again.getString(R.string.common_date_format_string_time), Locale.getDefault())
                .format(now + 3600_000L - 86400_000L);
        assertTrue(App.views(feeds.getChildAt(0), TextView.class).stream().anyMatch(t -> t.getText().toString().contains(doseTime)));
        feeds.getChildAt(0).performClick();
        assertTrue(App.waitFor(10, () -> feeds.getAdapter().getItemCount() == 0));
    }

    @Test
    public void doseAlarmRingsOpensHomeAlarmAndTookRecordsDose() throws Exception {
        Main main = App.signIn("0109002");
        long now = System.currentTimeMillis();
        addSchedule(main, utc(now - 5 * 60_000L));
        // Main's sync reloads the schedules, which sets their alarms
        ConnectEvent.getInstance().getAllSchedules(main, StorageInteractor.getInstance().readLoginToken(), false, null);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        assertTrue(App.waitFor(10, () -> doseAlarm(alarms) != null));
        JSONObject schedule = StorageInteractor.getInstance().readSchedulesAllSync(null, true, true).optJSONObject(0);
        String uuid = StorageInteractor.getInstance().optUuid(schedule);
        long doseTime = ScheduleService.Companion.findScheduleToDismiss(now, schedule);
        // 5 min late: the next 15-minute reminder step
        assertEquals(doseTime + 15 * 60_000L, doseAlarm(alarms).triggerAtTime);

        // the alarm rings with the app in front: Main opens HomeAlarm
        doseAlarm(alarms).operation.send();
        assertTrue(App.tick(10, () -> shadowOf(main).peekNextStartedActivity() != null));
        ActivityController<HomeAlarm> alarm = Robolectric.buildActivity(HomeAlarm.class, shadowOf(main).getNextStartedActivity()).setup();
        alarm.get().findViewById(R.id.btn_took).performClick();
        assertTrue(alarm.get().isFinishing());
        alarm.destroy();
        // recorded on the server: the adherence rate it sends back is 100 %
        assertTrue(App.waitFor(10, () -> "100".equals(StorageInteractor.getInstance().readEatRateSync())));
        assertTrue(ScheduleService.Companion.isScheduleFinish(schedule, uuid, 1, "", utc(doseTime)));
    }

    @Test
    public void historyCalendarShowsMonthAndMarksMissedDoseTaken() {
        Main main = App.signIn("0109003");
        long now = System.currentTimeMillis();
        addSchedule(main, utc(now + 3600_000L));
        String uuid = StorageInteractor.getInstance().optUuid(StorageInteractor.getInstance().readSchedulesAllSync(null, true, true).optJSONObject(0));
        // a dose missed today: the server's adherence falls to 0 %
        ConnectEvent.getInstance().addEatHistory(main, StorageInteractor.getInstance().readLoginToken(), "1", now, now, uuid, "", false, null);
        assertTrue(App.waitFor(10, () -> "0".equals(StorageInteractor.getInstance().readEatRateSync())));

        // the adherence line opens the calendar of this month
        home(main).requireView().findViewById(R.id.home_view_txt_dose_adherence).performClick();
        HistoryCalendar calendar = (HistoryCalendar) App.next(10);
        int month = calendar.calendar.get(Calendar.MONTH);
        // previous and next month
        TextView label = calendar.findViewById(1234);
        List<ImageView> arrows = App.views((View) label.getParent(), ImageView.class);
        String thisMonth = label.getText().toString();
        arrows.get(0).performClick();
        assertEquals((month + 11) % 12, calendar.calendar.get(Calendar.MONTH));
        arrows.get(1).performClick();
        assertEquals(month, calendar.calendar.get(Calendar.MONTH));
        assertEquals(thisMonth, label.getText().toString());

        // today's cell holds the missed dose; it opens the details, where the dose is marked taken
        RecyclerView grid = App.views(calendar.getWindow().getDecorView(), RecyclerView.class).get(1);
        assertTrue(App.waitFor(10, () -> dayCell(grid) != null));
        dayCell(grid).performClick();
        HistoryDetails details = (HistoryDetails) App.next(5);
        App.views(details.getWindow().getDecorView(), ImageView.class).stream()
                .filter(v -> v.getId() == R.id.imgStatus).findFirst().get().performClick();
        App.settle(100);
        ActionSheet sheet = (ActionSheet) details.getSupportFragmentManager().findFragmentByTag(ActionSheet.class.getName());
        App.views(sheet.getDialog().getWindow().getDecorView(), TextView.class).get(0).performClick();
        assertTrue(App.waitFor(10, () -> shadowOf(details).getResultCode() == HistoryCalendar.RESULT_REFRESH_HISTORY_DATA));
        // reloaded from the server, the dose is taken now
        calendar.loadHistory(calendar.calendar);
        assertTrue(App.waitFor(10, () -> calendar.adapter.getJSONArray().optJSONObject(0).optInt("status", -1) == 0));
    }

    @Test
    public void doseTakenOfflineFromNotificationIsQueuedAndUploadedLater() throws Exception {
        Main main = App.signIn("0109004");
        addSchedule(main, utc(System.currentTimeMillis() - 5 * 60_000L));
        ConnectEvent.getInstance().getAllSchedules(main, StorageInteractor.getInstance().readLoginToken(), false, null);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        assertTrue(App.waitFor(10, () -> doseAlarm(alarms) != null));

        // app in the background and offline: the alarm posts the notification, its Took action queues the dose
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(new ArrayList<>());
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        doseAlarm(alarms).operation.send();
        App.settle(200);
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(main.getString(R.string.home_took), posted.get(0).actions[0].title.toString());
        posted.get(0).actions[0].actionIntent.send();
        StorageInteractor storage = StorageInteractor.getInstance();
        assertTrue(App.waitFor(10, () -> storage.readScheduleEatHistorySync().length() == 1));
        assertEquals(0, shadowOf(nm).size());

        // back online, the sync uploads the queue
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Thread sync = new Thread(() -> ScheduleService.Companion.uploadUnsyncDataToServer(main));
        sync.start();
        assertTrue(App.waitFor(10, () -> !sync.isAlive()));
        assertEquals(0, storage.readScheduleEatHistorySync().length());
        ConnectEvent.getInstance().getEatHistoryRate(main, storage.readLoginToken(), null);
        assertTrue(App.waitFor(10, () -> "100".equals(storage.readEatRateSync())));
    }

    @Test
    public void doseTimeWindowsOfAWeekdaySchedule() {
        Main main = App.signIn("0109005");
        long hour = 3600_000L;
        long dose = System.currentTimeMillis() / (24 * hour) * (24 * hour) + 8 * hour; // today 08:00 UTC
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(dose);
        // only on today's weekday (digits 0 Sunday to 6 Saturday)
        ConnectEvent.getInstance().addSchedule(main, StorageInteractor.getInstance().readLoginToken(), "Morning", "08:00", "2",
                String.valueOf(utc.get(Calendar.DAY_OF_WEEK) - 1), "", null);
        assertTrue(App.waitFor(10, () -> StorageInteractor.getInstance().readSchedulesAllSync(null, true, true).length() == 1));
        FragHome home = home(main);

        assertEquals(main.getString(R.string.common_next_dose), status(home, dose - 3 * hour));
        assertEquals(dose, home.getTimeSerialSchedule());
        assertEquals(main.getString(R.string.common_take_dose), status(home, dose));
        assertEquals(main.getString(R.string.common_take_dose), status(home, dose + hour));
        assertEquals(main.getString(R.string.common_dose_missed), status(home, dose + hour + 60_000L));
        assertEquals(main.getString(R.string.common_dose_missed), status(home, dose + 2 * hour));
        // expired: the next dose is a week later
        assertEquals(main.getString(R.string.common_next_dose), status(home, dose + 2 * hour + 60_000L));
        assertEquals(dose + 7 * 24 * hour, home.getTimeSerialSchedule());
    }

    @Test
    public void snoozeSilencesTheDoseAlarmFor15Minutes() {
        Main main = App.signIn("0109006");
        long now = System.currentTimeMillis();
        addSchedule(main, utc(now - 5 * 60_000L));
        StorageInteractor storage = StorageInteractor.getInstance();
        JSONObject schedule = storage.readSchedulesAllSync(null, true, true).optJSONObject(0);
        long dose = ScheduleService.Companion.findScheduleToDismiss(now, schedule);
        // the notification's Snooze action
        main.sendBroadcast(new Intent(main, NotificationActionReceiver.class).setAction("NOTIFICATION_ACTION_DOSE_SNOOZE")
                .putExtra("id", storage.optUuid(schedule)).putExtra("schedule_object", schedule.toString()));
        assertTrue(App.waitFor(10, () -> storage.isScheduleStatusSnooze(storage.readScheduleStatusSync(), storage.optUuid(schedule))));
        FragHome home = home(main);

        int before = alarmBroadcasts();
        assertEquals(main.getString(R.string.common_take_dose), status(home, dose + 14 * 60_000L));
        assertEquals(before, alarmBroadcasts());
        assertEquals(main.getString(R.string.common_take_dose), status(home, dose + 16 * 60_000L));
        assertEquals(before + 1, alarmBroadcasts());
    }

    /** The dose panel's status line after the home screen's status check at the given time. */
    private static String status(FragHome home, long time) {
        home.displayStatus(time);
        shadowOf(Looper.getMainLooper()).idle();
        return text(home, R.id.home_view_txt_dose_status);
    }

    private static int alarmBroadcasts() {
        int n = 0;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) if ("MY_SELF_DOSE_ALARM".equals(i.getAction())) n++;
        return n;
    }

    /** The grid cell that holds dose history. */
    private static View dayCell(RecyclerView grid) {
        CustomRecyclerAdapter<?> cells = (CustomRecyclerAdapter<?>) grid.getAdapter();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (cells.getJSONArray().optJSONObject(grid.getChildAdapterPosition(cell)).has("history")) return cell;
        }
        return null;
    }

    private static ShadowAlarmManager.ScheduledAlarm doseAlarm(ShadowAlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
            if (NotificationReceiver.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) return a;
        return null;
    }

    private static String text(Fragment f, int id) {
        return ((TextView) f.requireView().findViewById(id)).getText().toString();
    }

    private static FragHome home(Main main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof FragHome) return (FragHome) f;
        throw new AssertionError("no FragHome");
    }

    /** Adds an every-day schedule at the UTC time through the app's own call and waits until it is stored. */
    private static void addSchedule(Main main, String hhmm) {
        ConnectEvent.getInstance().addSchedule(main, StorageInteractor.getInstance().readLoginToken(), "Morning", hhmm, "1", "", "", null);
        assertTrue(App.waitFor(10, () -> StorageInteractor.getInstance().readSchedulesAllSync(null, true, true).length() == 1));
    }

    private static String utc(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("HH:mm", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(millis);
    }
}
