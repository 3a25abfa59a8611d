package com.velvivio.tallavo.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.family.ui.ScheduleSwipeCallback;
import com.flyingwing.android.util.Utils;
import com.velvivio.tallavo.model.memory.DataHold;

import com.velvivio.tallavo.App;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.connect.ConnectEvent;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.service.ScheduleService;
import com.velvivio.tallavo.view.Main;
import com.velvivio.tallavo.view.fragment.FragHome;
import com.velvivio.tallavo.view.fragment.FragmentSchedule;
import com.velvivio.tallavo.view.schedule.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    @Test
    public void createScheduleWithPill() {
        Main main = App.signIn("1001001");
        Activity period = openScheduleTab(main);
        assertEquals(SchedulePeriod.class, period.getClass());
        click(period, R.string.common_next);
        Activity time = App.next(5);
        TimePicker picker = App.views(time.getWindow().getDecorView(), TimePicker.class).get(0);
        picker.setHour(8);
        picker.setMinute(30);
        click(time, R.string.common_next);
        Activity created = App.next(10);
        assertEquals(ScheduleCreated.class, created.getClass());
        click(created, R.string.schedule_lets_go);
        SchedulePillName name = (SchedulePillName) App.next(5);
        AutoCompleteTextView field = name.findViewById(R.id.anchorView);
        field.setText("Lipi");
        assertTrue(App.waitFor(10, () -> field.getAdapter().getCount() > 0));
        android.widget.ListView list = new android.widget.ListView(name);   // the drop-down list the user taps
        list.setAdapter(field.getAdapter());
        field.getOnItemClickListener().onItemClick(list, null, 0, 0);
        assertEquals("Lipitor", field.getText().toString());
        click(name, R.string.common_next);
        Activity dose = App.next(5);
        click(dose, R.string.common_next);
        Activity bottle = App.next(5);
        App.views(bottle.getWindow().getDecorView(), EditText.class).get(0).setText("30");
        click(bottle, R.string.common_next);
        latestDialog(10).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // no other pill
        assertTrue(App.waitFor(10, bottle::isFinishing));
        // each screen hands its result back to the one that opened it, down to the schedule tab
        returnResult(dose, bottle);
        returnResult(name, dose);
        returnResult(created, name);
        returnResult(time, created);
        returnResult(period, time);
        returnResult(main, period);

        JSONObject schedule = StorageInteractor.getInstance().readSchedulesSaveSync().optJSONObject(0);
        assertFalse(schedule.optString("uuid").isEmpty() || schedule.optString("uuid").startsWith("app_define"));
        JSONObject pill = schedule.optJSONArray("schedule_pill").optJSONObject(0);
        assertEquals("Lipitor", pill.optString("name"));
        assertEquals("fda-0001", pill.optString("drug_id"));
        assertEquals(30, pill.optInt("total"));
        FragmentSchedule tab = (FragmentSchedule) main.getSupportFragmentManager().findFragmentByTag("Schedule");
        assertEquals(0, StorageInteractor.getInstance().findPositionByUuid(tab.scheduleAdapter.getJSONArray(), schedule.optString("uuid")));
        // the dose alarm is armed
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    /** The period is checked, and the picked local time and weekdays go to the server in UTC, Sunday as 0. */
    @Test
    public void scheduleTimeAndWeekdaysAreSentInUtc() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        try {
            Main main = App.signIn("1002001");
            Activity period = openScheduleTab(main);
            List<RadioButton> radios = App.views(period.getWindow().getDecorView(), RadioButton.class);
            radios.get(1).performClick();                                   // some days, none ticked
            click(period, R.string.common_next);
            assertTrue(latestDialog(2).isShowing());
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
            latestDialog(2).dismiss();
            List<CheckBox> days = App.views(period.getWindow().getDecorView(), CheckBox.class);
            days.get(0).setChecked(true);                                   // Monday
            days.get(6).setChecked(true);                                   // Sunday
            click(period, R.string.common_next);
            Activity time = App.next(5);
            TimePicker picker = App.views(time.getWindow().getDecorView(), TimePicker.class).get(0);
            picker.setHour(7);
            picker.setMinute(0);
            click(time, R.string.common_next);
            assertEquals(ScheduleCreated.class, App.next(10).getClass());
            // 07:00 at GMT+8 on Monday and Sunday is 23:00 UTC on Sunday and Saturday
            JSONObject server = serverSchedules(main).optJSONObject(0);
            assertEquals("23:00", server.optString("schedule_time"));
            assertEquals("0,6", server.optString("weekday"));
            assertEquals("GMT+00:00", server.optString("time_zone"));
            assertEquals(2, server.optInt("frequence"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void drugInformationAndRefill() {
        Main main = App.signIn("1003001");
        FragmentSchedule tab = seedScheduleAndOpenTab(main);
        ScheduleInfo info = (ScheduleInfo) tapRow(tab.getView(), 0);
        Activity pillInfo = tapRow(info.getWindow().getDecorView(), 0);
        assertEquals(SchedulePillInfo.class, pillInfo.getClass());
        // the description from fda_drugs/{id}
        assertTrue(App.waitFor(10, () -> shows(pillInfo, "A statin that lowers LDL")));
        App.waitFor(10, () -> ((SchedulePillInfo) pillInfo).pillStock != null);
        Activity refill = tapRow(pillInfo.getWindow().getDecorView(), 2);
        assertEquals(SchedulePillRefill.class, refill.getClass());
        ((EditText) refill.findViewById(R.id.editText_pill_refill)).setText("20");
        refill.findViewById(R.id.btn_pill_refill_ok).performClick();
        assertTrue(App.waitFor(10, refill::isFinishing));
        JSONObject stock = Utils.newJSONObject(shadowOf(refill).getResultIntent().getStringExtra("pill_stock"));
        assertEquals(50, stock.optInt("total"));
    }

    @Test
    public void offlineDeleteIsKeptAndReplayed() throws Exception {
        Main main = App.signIn("1004001");
        FragmentSchedule tab = seedScheduleAndOpenTab(main);
        Runnable online = App.offline(main);
        RecyclerView list = App.views(tab.getView(), RecyclerView.class).get(0);
        new ScheduleSwipeCallback(tab, main.getResources(), StorageInteractor.getInstance())
                .onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.START);
        latestDialog(2).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.settle(500);
        StorageInteractor storage = StorageInteractor.getInstance();
        assertEquals(0, storage.readSchedulesAllSync(null, true, true).length());
        assertTrue(storage.readSchedulesLocalSync().toString().contains("app_define_local_delete"));
        online.run();
        assertEquals(1, App.call("GET", "schedules").getJSONArray("data").length()); // the server still has it
        assertEquals(0, serverSchedules(main).length());                   // a fetch before the sync keeps it deleted
        assertEquals(0, storage.readSchedulesAllSync(null, true, true).length());
        tab.onRefreshListener.onRefresh();                                  // pull to refresh
        assertTrue(App.waitFor(10, () -> storage.readSchedulesLocalSync().length() == 0));
        assertEquals(0, serverSchedules(main).length());
    }

    @Test
    public void editScheduleTime() {
        Main main = App.signIn("1005001");
        FragmentSchedule tab = seedScheduleAndOpenTab(main);
        ScheduleInfo info = (ScheduleInfo) tapRow(tab.getView(), 0);
        ((android.view.View) label(info, R.string.schedule_time).getParent()).performClick();
        Activity time = App.next(5);
        TimePicker picker = App.views(time.getWindow().getDecorView(), TimePicker.class).get(0);
        assertEquals(8, picker.getHour());                                  // preset from the schedule
        picker.setHour(9);
        picker.setMinute(15);
        click(time, R.string.common_ok);
        assertTrue(App.waitFor(10, time::isFinishing));
        returnResult(info, time);
        assertEquals("09:15", serverSchedules(main).optJSONObject(0).optString("schedule_time"));
        assertTrue(shows(info, "9:15"));
        // the alarm is re-armed for the new time, or, while today's 9:15 dose is due, for one of its
        // eight 15-minute reminders after it
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        java.util.Calendar at = java.util.Calendar.getInstance();
        at.setTimeInMillis(shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
        int late = at.get(java.util.Calendar.HOUR_OF_DAY) * 60 + at.get(java.util.Calendar.MINUTE) - (9 * 60 + 15);
        assertTrue("minutes after 9:15: " + late, late >= 0 && late <= 8 * 15 && late % 15 == 0);
    }

    /** Turning the name picker's wheel fills in the pill and leaves the picker open for the next turn. */
    @Test
    public void pillNamePickerStaysOpenWhileItsWheelTurns() {
        Main main = App.signIn("1011001");
        seedScheduleAndOpenTab(main);                                       // Lipitor is in the user's stock
        SchedulePillName name = Robolectric.buildActivity(SchedulePillName.class,
                new Intent(main, SchedulePillName.class).putExtra("schedule", "{}").putExtra("isAddPill", true)).setup().get();
        AutoCompleteTextView field = name.findViewById(R.id.anchorView);
        assertTrue(App.waitFor(10, () -> name.pillNames.size() > 1));
        field.performClick();
        assertTrue(name.pickerView.isShowing());
        android.widget.NumberPicker wheel = App.views(name.getWindow().getDecorView(), android.widget.NumberPicker.class).get(0);
        // the user's finger turns the wheel one entry on
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(wheel, "setValueInternal",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, 1),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, true));
        assertEquals("Lipitor", field.getText().toString());
        assertTrue(name.pickerView.isShowing());
    }

    /** Where decimals take a comma, the dose screen still shows and sends the amount with a point. */
    @Test
    public void editDoseWhereDecimalsTakeAComma() {
        Main main = App.signIn("1010001");
        FragmentSchedule tab = seedScheduleAndOpenTab(main);
        ScheduleInfo info = (ScheduleInfo) tapRow(tab.getView(), 0);
        Activity pillInfo = tapRow(info.getWindow().getDecorView(), 0);
        Locale.setDefault(Locale.GERMANY);
        try {
            Activity dose = tapRow(pillInfo.getWindow().getDecorView(), 1);
            assertEquals(SchedulePillDose.class, dose.getClass());
            click(dose, R.string.common_ok);
            assertTrue(App.waitFor(10, dose::isFinishing));
        } finally {
            Locale.setDefault(Locale.US);
        }
        assertEquals("1.0", App.call("GET", "schedules").optJSONArray("data").optJSONObject(0).optJSONArray("schedule_pill").optJSONObject(0).optString("amount"));
    }

    @Test
    public void deletePill() {
        Main main = App.signIn("1006001");
        FragmentSchedule tab = seedScheduleAndOpenTab(main);
        ScheduleInfo info = (ScheduleInfo) tapRow(tab.getView(), 0);
        Activity pillInfo = tapRow(info.getWindow().getDecorView(), 0);
        label(pillInfo, R.string.delete).performClick();
        latestDialog(2).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(App.waitFor(10, pillInfo::isFinishing));
        returnResult(info, pillInfo);
        assertEquals(0, info.pillAdapter.getItemCount());
        assertEquals(0, serverSchedules(main).optJSONObject(0).optJSONArray("schedule_pill").length());
        assertEquals(0, pillStocks(main).length());                         // its stock goes with it
    }

    @Test
    public void pillDeletedOfflineIsKeptAndReplayedByTheSync() throws Exception {
        Main main = App.signIn("1006002");
        FragmentSchedule tab = seedScheduleAndOpenTab(main);
        ScheduleInfo info = (ScheduleInfo) tapRow(tab.getView(), 0);
        Activity pillInfo = tapRow(info.getWindow().getDecorView(), 0);
        Runnable online = App.offline(pillInfo);
        label(pillInfo, R.string.delete).performClick();
        latestDialog(2).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StorageInteractor storage = StorageInteractor.getInstance();
        assertTrue(App.waitFor(10, () -> storage.readSchedulesSaveSync().toString().contains("app_define_local_delete")));
        online.run();
        ServiceController<ScheduleService> service =
                Robolectric.buildService(ScheduleService.class, new Intent().setAction("START")).create().startCommand(0, 1);
        assertTrue(App.waitFor(20, () -> !storage.readSchedulesSaveSync().toString().contains("app_define_local_delete")));
        assertEquals(0, serverSchedules(main).optJSONObject(0).optJSONArray("schedule_pill").length());
        service.destroy();
    }

    @Test
    public void lowStockSetting() {
        Main main = App.signIn("1007001");
        FragmentSchedule tab = seedScheduleAndOpenTab(main);
        ScheduleInfo info = (ScheduleInfo) tapRow(tab.getView(), 0);
        SchedulePillInfo pillInfo = (SchedulePillInfo) tapRow(info.getWindow().getDecorView(), 0);
        assertTrue(App.waitFor(10, () -> pillInfo.pillStock.length() > 0));
        RecyclerView rows = App.views(pillInfo.getWindow().getDecorView(), RecyclerView.class).get(0);
        rows.findViewHolderForAdapterPosition(3).itemView.performClick();    // the refill alert switch on
        assertTrue(App.waitFor(10, () -> pillInfo.pillStock.optBoolean("is_remind_refill")));
        Activity setting = tapRow(pillInfo.getWindow().getDecorView(), 4);
        EditText level = App.views(setting.getWindow().getDecorView(), EditText.class).get(0);
        Button ok = setting.findViewById(R.id.btn_pill_low_inventory_ok);
        level.setText("0");                                                  // 0 is not a level: nothing is sent
        ok.performClick();
        App.settle(300);
        assertFalse(setting.isFinishing());
        level.setText("10");
        ok.performClick();
        assertTrue(App.waitFor(10, setting::isFinishing));
        shadowOf(pillInfo).receiveResult(new Intent(pillInfo, SchedulePiIlLowInventorySetting.class),
                shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
        App.waitFor(5, () -> shows(pillInfo, "10.0"));
        assertTrue(shows(pillInfo, pillInfo.getString(R.string.schedule_pill_info_refill_remain_alert_suffix, "10.0")));
    }

    /** The low-stock feed opens the self alert; "I have refills" opens the pill, whose refill closes both and reads the feed. */
    @Test
    public void selfLowStockAlertFromTheFeed() {
        Main main = App.signIn("1008001");
        FragHome home = lowStockFeedOnHome(main);
        Activity alert = openLowStockFeed(main, home);
        click(alert, R.string.schedule_pill_have_refills);
        SchedulePillInfo pillInfo = (SchedulePillInfo) App.next(5);
        assertTrue(App.waitFor(10, () -> pillInfo.pillStock.length() > 0));
        assertEquals("Lipitor", pillInfo.pillAdapter.get2DArray()[0][0]);   // the schedule's pill
        Activity refill = tapRow(pillInfo.getWindow().getDecorView(), 2);
        ((EditText) refill.findViewById(R.id.editText_pill_refill)).setText("20");
        refill.findViewById(R.id.btn_pill_refill_ok).performClick();
        assertTrue(App.waitFor(10, refill::isFinishing));
        returnResult(pillInfo, refill);
        returnResult(alert, pillInfo);
        returnResult(main, alert);
        assertEquals(50, pillStocks(main).optJSONObject(0).optInt("total"));
        assertTrue(App.waitFor(10, () -> feeds(main).length() == 0));      // the feed is read
    }

    /** "Don't show again" on the alert turns the refill reminder off. */
    @Test
    public void selfLowStockAlertDontShowAgain() {
        Main main = App.signIn("1009001");
        Activity alert = openLowStockFeed(main, lowStockFeedOnHome(main));
        click(alert, R.string.schedule_pill_dont_show_again);
        assertTrue(App.waitFor(10, alert::isFinishing));
        assertFalse(pillStocks(main).optJSONObject(0).optBoolean("is_remind_refill"));
    }

    /** Seeds a schedule and turns on its stock's refill reminder at 30 left (all 30 are left: the server feeds a low-stock alert). */
    private static FragHome lowStockFeedOnHome(Main main) {
        seedScheduleAndOpenTab(main);
        JSONObject[] stock = {null};
        ConnectEvent.getInstance().updatePillStockDataForPillStockID(main, StorageInteractor.getInstance().readLoginToken(),
                pillStocks(main).optJSONObject(0).optString("uuid"), null, "true", "30",
                new Handler(m -> { if (m.obj != null) stock[0] = (JSONObject) m.obj; return false; }));
        assertTrue(App.waitFor(10, () -> stock[0] != null));
        Main.bottomNavigationView.setSelectedItemId(R.id.drawer_home);
        FragHome home = (FragHome) main.getSupportFragmentManager().findFragmentByTag("FragHome");
        home.reLoadFeedData();
        return home;
    }

    /** Taps the low-stock feed on the home tab and returns the screen it opens. */
    private static Activity openLowStockFeed(Main main, FragHome home) {
        String title = main.getString(R.string.home_feeds_view_self_low_inventory_title);
        TextView[] row = new TextView[1];
        assertTrue(App.waitFor(10, () -> App.views(home.getView(), TextView.class).stream()
                .filter(t -> title.contentEquals(t.getText())).peek(t -> row[0] = t).count() > 0));
        for (RecyclerView list : App.views(home.getView(), RecyclerView.class))
            if (list.findContainingItemView(row[0]) != null) list.findContainingItemView(row[0]).performClick();
        Activity alert = App.next(5);
        assertEquals(SchedulePillSelfLowInventoryNotifcation.class, alert.getClass());
        assertTrue(shows(alert, "Lipitor"));
        return alert;
    }

    private static JSONArray pillStocks(Activity a) {
        JSONArray[] out = new JSONArray[1];
        ConnectEvent.getInstance().getAllPillStock(a, StorageInteractor.getInstance().readLoginToken(),
                new Handler(m -> { out[0] = (JSONArray) m.obj; return false; }));
        assertTrue(App.waitFor(10, () -> out[0] != null));
        return out[0];
    }

    private static JSONArray feeds(Activity a) {
        JSONArray[] out = new JSONArray[1];
        ConnectEvent.getInstance().getAllFeed(a, StorageInteractor.getInstance().readLoginToken(),
                new Handler(m -> { out[0] = (JSONArray) m.obj; return false; }));
        assertTrue(App.waitFor(10, () -> out[0] != null));
        return out[0];
    }

    private static TextView label(Activity a, int text) {
        String s = a.getString(text);
        for (TextView t : App.views(a.getWindow().getDecorView(), TextView.class))
            if (s.contentEquals(t.getText())) return t;
        throw new AssertionError("no " + s + " on " + a);
    }

    /** A pill box with one schedule (Lipitor, 30 in the bottle) made through the app's own calls, then the schedule tab. */
    private static FragmentSchedule seedScheduleAndOpenTab(Main main) {
        String token = StorageInteractor.getInstance().readLoginToken();
        Object[] got = new Object[1];
        ConnectEvent.getInstance().addDevice(main, token, "Tallavo-" + token, "Tallavo-" + token, "Box", "-",
                new Handler(m -> { got[0] = m.obj; return false; }));
        assertTrue(App.waitFor(10, () -> got[0] != null));
        String device = ((JSONObject) got[0]).optString("uuid");
        got[0] = null;
        DataHold.getInstance().setHoldSchedule(null);
        ConnectEvent.getInstance().addSchedule(main, token, "Morning", "08:30", "1", "1,2,3,4,5,6,0", device,
                new Handler(m -> { got[0] = m.obj; return false; }));
        assertTrue(App.waitFor(10, () -> got[0] != null));
        String schedule = ((JSONObject) got[0]).optString("uuid");
        got[0] = null;
        ConnectEvent.getInstance().addSchedulePill(main, token, "Lipitor", "1", "30", "", schedule, "fda-0001",
                new Handler(m -> { got[0] = m.obj; return false; }));
        assertTrue(App.waitFor(10, () -> got[0] != null));
        Main.bottomNavigationView.setSelectedItemId(R.id.drawer_schedule);
        App.settle(300);
        return (FragmentSchedule) main.getSupportFragmentManager().findFragmentByTag("Schedule");
    }

    /** Taps the row at the position of the first list under the view and returns the screen it opens. */
    private static Activity tapRow(android.view.View root, int position) {
        RecyclerView list = App.views(root, RecyclerView.class).get(0);
        App.waitFor(5, () -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        return App.next(5);
    }

    private static boolean shows(Activity a, String text) {
        for (TextView t : App.views(a.getWindow().getDecorView(), TextView.class))
            if (t.getText().toString().contains(text)) return true;
        return false;
    }

    private static JSONArray serverSchedules(Activity a) {
        JSONArray[] out = new JSONArray[1];
        ConnectEvent.getInstance().getAllSchedules(a, StorageInteractor.getInstance().readLoginToken(), false,
                new Handler(m -> { out[0] = (JSONArray) m.obj; return false; }));
        assertTrue(App.waitFor(10, () -> out[0] != null));
        return out[0];
    }

    private static android.app.AlertDialog latestDialog(int seconds) {
        App.waitFor(seconds, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (android.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Hands a finished screen's result to the screen that opened it, as Android does. */
    private static void returnResult(Activity parent, Activity child) {
        assertTrue(child + " is open", child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        App.settle(100);
    }

    private Activity openScheduleTab(Main main) {
        String token = StorageInteractor.getInstance().readLoginToken();
        boolean[] added = new boolean[1];
        ConnectEvent.getInstance().addDevice(main, token, "Tallavo-" + token, "Tallavo-" + token, "Box", "-",
                new Handler(m -> { added[0] = true; return false; }));
        App.waitFor(10, () -> added[0]);
        Main.bottomNavigationView.setSelectedItemId(R.id.drawer_schedule);
        return App.next(10);
    }

    private static void click(Activity a, int text) {
        App.click(a, a.getString(text));
    }
}
