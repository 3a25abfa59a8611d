package com.velvivio.tallavo.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.velvivio.tallavo.App;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.utils.AuthHelper;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.home.SelfWrongPillView;
import com.velvivio.tallavo.view.pillboxes.TallavoUpgradeFirmwareSuccessView;
import com.velvivio.tallavo.view.widget.RecyclerAdapterSchedule;
import app.family.ui.ScheduleRefresher;
import org.json.JSONObject;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.connect.TallavoBLE;
import com.velvivio.tallavo.view.Main;
import com.velvivio.tallavo.view.fragment.FragmentSchedule;
import com.velvivio.tallavo.view.pillboxes.TallavoAdd;
import com.velvivio.tallavo.view.pillboxes.TallavoScan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import stubs.devices.TallavoBox;

@RunWith(RobolectricTestRunner.class)
public class PillBoxTest {

    /**
     * What a new app process has fresh: the app keeps its BLE link in a process-wide singleton
     * (TallavoBLE, whose Liif7BleApi holds the Bluetooth adapter and scanner of the process it was
     * made in). Robolectric keeps static state across the tests of one sandbox but gives each test a
     * new application and Bluetooth adapter, so a later test would scan with the first test's
     * scanner and find no box. Each test here is an app start, so the singleton starts as a new
     * process would have it.
     */
    @Before
    public void freshProcess() throws IllegalAccessException {
        TallavoBLE fresh = new TallavoBLE(null), ble = TallavoBLE.getInstance();
        for (Field f : TallavoBLE.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) f.set(ble, f.get(fresh));
        }
    }

    /** Pair: schedule tab → add → battery → push → scan → add → name → Main with the box. */
    @Test
    public void pairsBox() {
        TallavoBox box = boxInRange("C0:12:00:00:00:01", "2.0.7");
        Main main = App.signIn("1200001");
        Main back = pair(main, "Kitchen");
        assertEquals(Main.class, back.getClass());
        assertEquals("Kitchen", box.name);
        assertTrue(back.getIntent().getStringExtra("device").contains("C0:12:00:00:00:01"));
    }

    /** Chamber opened on a paired box: the opening reaches openchamberhistories and the in-app notice. */
    @Test
    public void openedChamberIsRecorded() {
        TallavoBox box = boxInRange("C0:12:00:00:00:02", "2.0.7");
        pair(App.signIn("1200002"), "Hall");
        int before = App.served("POST production.tallavo.example/api/v1/openchamberhistories -> 200");
        box.openChamber(6); // the box's last chamber is Sunday
        assertTrue(App.waitFor(10, () -> App.served("POST production.tallavo.example/api/v1/openchamberhistories -> 200") > before));
        assertTrue(App.waitFor(5, () -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null
                && org.robolectric.shadows.ShadowToast.getTextOfLatestToast().contains("Hall")));
    }

    /** Location allowed only while the app is in use is enough for the schedule tab to look for boxes. */
    @Test
    public void scheduleTabScansWithLocationAllowedOnlyWhileInUse() {
        boxInRange("C0:12:00:00:00:0A", "2.0.7");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        App.signIn("1200010");
        Main.bottomNavigationView.setSelectedItemId(R.id.drawer_schedule);
        App.settle(300);
        android.bluetooth.le.BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        assertTrue(App.waitFor(5, () -> !shadowOf(scanner).getScanCallbacks().isEmpty()));
    }

    /** Traditional box: name only; the server keeps it under a generated "Tallavo-" id with firmware "-". */
    @Test
    public void addsTraditionalBox() throws Exception {
        Main main = App.signIn("1200003");
        addButton(main).performClick();
        App.next(0).findViewById(R.id.constraintsLayout_add_traditional_tallavo).performClick();
        Activity traditional = App.next(0);
        android.app.AlertDialog naming = dialog();
        App.views(naming.getWindow().getDecorView(), EditText.class).get(0).setText("Shelf");
        naming.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(App.waitFor(10, traditional::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(traditional).getResultCode());
        JSONObject box = App.call("GET", "devices").getJSONArray("data").getJSONObject(0);
        assertEquals("Shelf", box.getString("name"));
        assertTrue(box.getString("address").startsWith("Tallavo-"));
        assertEquals(box.getString("address"), box.getString("local_name"));
        assertEquals("-", box.getString("firmware_version"));
    }

    /** Details: rename (box and server), then remove (battery confirmation, BLE reset, server delete). */
    @Test
    public void renamesAndRemovesBox() throws Exception {
        TallavoBox box = boxInRange("C0:12:00:00:00:04", "2.0.7");
        Activity info = openInfo(pair(App.signIn("1200004"), "Desk"));
        RecyclerView rows = App.views(info.getWindow().getDecorView(), RecyclerView.class).get(0);
        assertTrue(App.waitFor(10, () -> TallavoBLE.getInstance().getDeviceState(box.address) >= TallavoBLE.STATE_COMPLETE));
        rows.measure(0, 0); rows.layout(0, 0, 1000, 2000);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        android.app.AlertDialog naming = dialog();
        App.views(naming.getWindow().getDecorView(), EditText.class).get(0).setText("Den");
        naming.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(App.waitFor(10, () -> "Den".equals(box.name)));
        assertTrue(App.waitFor(10, () -> App.call("GET", "devices").toString().contains("\"name\":\"Den\"")));

        info.findViewById(R.id.tallavo_info_btn_remove).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // remove?
        assertTrue(App.waitFor(10, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && App.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.TextView.class).stream()
                        .anyMatch(t -> t.getText().toString().equals(info.getString(R.string.tallavo_remove_battery)))));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // take the batteries out
        assertTrue(App.tick(10, info::isFinishing)); // a 2.x box drops the link 5 s after its reset
        assertEquals(1, box.resets);
        assertEquals(0, App.call("GET", "devices").getJSONArray("data").length());
    }

    /** Firmware: a box older than Global.TCLTallavoNewFirmwareVersion takes the raw/ image over OAD and ends on the success screen. */
    @Test
    public void updatesOldFirmware() {
        TallavoBox box = boxInRange("C0:12:00:00:00:05", "2.0.6");
        Activity info = openInfo(pair(App.signIn("1200005"), "Attic"));
        RecyclerView rows = App.views(info.getWindow().getDecorView(), RecyclerView.class).get(0);
        assertTrue(App.tick(10, () -> TallavoBLE.getInstance().getDeviceState(box.address) >= TallavoBLE.STATE_COMPLETE));
        info.findViewById(R.id.tallavo_info_btn_refresh).performClick();
        rows.measure(0, 0); rows.layout(0, 0, 1000, 2000);
        Button update = rows.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.tallavo_info_section_item_fw_version_btn_update);
        assertTrue(update.isEnabled());
        update.performClick();
        App.next(0).findViewById(R.id.tallavo_upgrade_fw_notice_btn_ok).performClick();
        App.next(0); // progress: reconnects in upgrade mode and sends the image
        assertTrue(App.tick(60, () -> started(TallavoUpgradeFirmwareSuccessView.class)));
        assertEquals("2.0.7", box.firmwareVersion);
    }

    /**
     * Chamber opened: the chamber of another weekday raises the wrong-pill alert (sent on Yes), the
     * chamber of today's due dose records the dose. Chambers run Saturday (first) to Sunday (last).
     */
    @Test
    public void openedChamberRecordsDoseOrWrongPill() throws Exception {
        TallavoBox box = boxInRange("C0:12:00:00:00:06", "2.0.7");
        Main main = pair(App.signIn("1200006"), "Hall");
        Calendar now = Calendar.getInstance();
        int today = now.get(Calendar.DAY_OF_WEEK) - 1; // Sunday 0
        String schedule = scheduleDueNow(main, now);

        box.openChamber(6 - (today + 1) % 7);
        assertTrue(App.tick(10, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        Activity wrong = App.next(0);
        assertEquals(SelfWrongPillView.class, wrong.getClass());
        wrong.findViewById(R.id.self_wrong_pill_btn_yes).performClick();
        assertTrue(App.waitFor(10, () -> App.served("POST production.tallavo.example/api/v1/schedules/" + schedule + "/wrong_pill -> 200") == 1));

        box.openChamber(6 - today);
        assertTrue(App.tick(15, () -> doseRecorded(now, schedule)));
    }

    /** Where weeks start on Monday, today's chamber opened at the dose time still records the dose. */
    @Test
    public void openedChamberRecordsDoseWhereWeeksStartOnMonday() throws Exception {
        Locale.setDefault(Locale.UK);
        try {
            TallavoBox box = boxInRange("C0:12:00:00:00:09", "2.0.7");
            Main main = pair(App.signIn("1200009"), "Study");
            Calendar now = Calendar.getInstance();
            String schedule = scheduleDueNow(main, now);
            box.openChamber(6 - (now.get(Calendar.DAY_OF_WEEK) - 1));   // today's chamber (Sunday 0)
            assertTrue(App.tick(15, () -> doseRecorded(now, schedule)));
        } finally {
            Locale.setDefault(Locale.US);
        }
    }

    /**
     * Offline: the opening of the last chamber (weekday "0") is queued as chamber "7", and the wrong
     * pill it raises (a schedule of no box due now) is queued on Yes; the sync sends both once the
     * server answers.
     */
    @Test
    public void offlineOpeningIsQueuedAndReplayed() throws Exception {
        TallavoBox box = boxInRange("C0:12:00:00:00:08", "2.0.7");
        Main main = pair(App.signIn("1200008"), "Porch");
        Calendar now = Calendar.getInstance();
        String scheduleTime = new java.text.SimpleDateFormat("HH:mm", Locale.US) {{ setTimeZone(TimeZone.getTimeZone("UTC")); }}.format(now.getTime());
        String schedule = App.call("POST", "schedules", "name", "Tea", "schedule_time", scheduleTime, "frequence", "2",
                "weekday", String.valueOf(now.get(Calendar.DAY_OF_WEEK) - 1), "device_id", "", "time_zone", "GMT+00:00").getJSONObject("data").getString("uuid");
        refresher(main).onRefresh();
        StorageInteractor storage = StorageInteractor.getInstance();
        assertTrue(App.waitFor(10, () -> storage.readSchedulesSaveSync().length() == 1));
        String opened = "POST production.tallavo.example/api/v1/openchamberhistories -> 200";
        int sent = App.served(opened);

        Runnable online = App.offline(main);
        box.openChamber(6);
        assertTrue(App.tick(10, () -> started(SelfWrongPillView.class)));
        Activity wrong = App.next(0);
        wrong.findViewById(R.id.self_wrong_pill_btn_yes).performClick();
        assertTrue(App.waitFor(10, () -> wrong.isFinishing() && storage.readSelfWrongPillLocalSync().length() == 1));
        assertEquals(schedule, storage.optScheduleId(storage.readSelfWrongPillLocalSync().getJSONObject(0)));
        assertEquals(1, storage.readDevicePushHistorySync().length());
        assertEquals("7", storage.optPushHistoryNumber(storage.readDevicePushHistorySync().getJSONObject(0)));
        assertEquals(sent, App.served(opened));

        online.run();
        com.velvivio.tallavo.service.ScheduleService.Companion.syncDataWithServer(main);
        assertTrue(App.waitFor(10, () -> storage.readDevicePushHistorySync().length() == 0 && storage.readSelfWrongPillLocalSync().length() == 0));
        assertEquals(sent + 1, App.served(opened));
        assertEquals(1, App.served("POST production.tallavo.example/api/v1/schedules/" + schedule + "/wrong_pill -> 200"));
    }

    /**
     * Duplicate: a box the server still holds for another account (reset by hand, never removed in
     * the app) answers 4003; the app says so, and OK asks the server to drop the other account's box.
     */
    @Test
    public void boxOfAnotherAccountIsDuplicate() throws Exception {
        TallavoBox box = boxInRange("C0:12:00:00:00:07", "2.0.7");
        pair(App.signIn("1200071"), "Old");
        AuthHelper.INSTANCE.clearSession(RuntimeEnvironment.getApplication());
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { /* screens of the first account */ }
        freshProcess(); // the app starts again
        box.name = "";
        TallavoAdd add = name(App.signIn("1200072"), "New");
        assertTrue(App.waitFor(10, () -> add.getIntent().getIntExtra("pairStatus", 0) == Global.STATUS_CONNECTION_DUPLICATE));
        assertEquals(add.getString(R.string.tallavo_add_server_has_owned), add.statusText.getText().toString());
        App.click(add, add.getString(R.string.common_ok));
        assertTrue(App.waitFor(10, () -> App.served("POST production.tallavo.example/api/v1/delete_device_notification -> 200") == 1));
    }

    /** Firmware versions compare by number, segment by segment; missing segments count as 0. */
    @Test
    public void firmwareVersionComparison() {
        assertTrue(Global.compareVersion(Global.TCLTallavoNewFirmwareVersion, "2.0.6") > 0);
        assertTrue(Global.compareVersion(Global.TCLTallavoNewFirmwareVersion, "1.9.10") > 0);
        assertEquals(0, Global.compareVersion(Global.TCLTallavoNewFirmwareVersion, "2.0.7.0"));
        assertTrue(Global.compareVersion(Global.TCLTallavoNewFirmwareVersion, "2.0.10") < 0);
        assertTrue(Global.compareVersion(Global.TCLTallavoNewFirmwareVersion, "3") < 0);
    }

    /** Adds the box in range through the app's screens, from the schedule tab to the naming dialog, and returns Main with the box. */
    private static Main pair(Main main, String name) {
        name(main, name);
        return (Main) App.next(20);
    }

    /** Adds the box in range up to the naming dialog, names it and returns the adding screen. */
    private static TallavoAdd name(Main main, String name) {
        addButton(main).performClick();
        Activity root = App.next(0);
        root.findViewById(R.id.constraintsLayout_add_smart_tallavo).performClick();
        App.click(App.next(0), "OK");                               // TallavoBattery
        App.click(App.next(0), RuntimeEnvironment.getApplication().getString(R.string.yes)); // TallavoPush
        TallavoScan scan = (TallavoScan) App.next(0);
        RecyclerView list = App.views(scan.getWindow().getDecorView(), RecyclerView.class).get(0);
        assertTrue(App.waitFor(5, () -> scan.adapter.getItemCount() == 1));
        list.measure(0, 0); list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        TallavoAdd add = (TallavoAdd) App.next(0); // connects and reads the box
        assertTrue(App.waitFor(20, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        android.app.AlertDialog naming = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        App.views(naming.getWindow().getDecorView(), EditText.class).get(0).setText(name);
        naming.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return add;
    }

    /** Opens the details of the first box from the schedule tab's device header. */
    private static Activity openInfo(Main main) {
        ScheduleRefresher refresher = refresher(main);
        assertTrue(App.waitFor(10, () -> refresher.fragment.scheduleAdapter.getItemCount() > 0));
        refresher.recyclerView.measure(0, 0); refresher.recyclerView.layout(0, 0, 1000, 2000);
        ((RecyclerAdapterSchedule.ScheduleViewHolder) refresher.recyclerView.findViewHolderForAdapterPosition(0)).headerView.performClick();
        return App.next(0);
    }

    /** A schedule of the paired box due now on today's weekday, loaded by the schedule tab's refresh; returns its uuid. */
    private static String scheduleDueNow(Main main, Calendar now) throws Exception {
        String scheduleTime = new java.text.SimpleDateFormat("HH:mm", Locale.US) {{ setTimeZone(TimeZone.getTimeZone("UTC")); }}.format(now.getTime());
        String schedule = App.call("POST", "schedules", "name", "Noon", "schedule_time", scheduleTime, "frequence", "2",
                "weekday", String.valueOf(now.get(Calendar.DAY_OF_WEEK) - 1), "device_id", deviceId(main), "time_zone", "GMT+00:00").getJSONObject("data").getString("uuid");
        refresher(main).onRefresh();
        assertTrue(App.waitFor(10, () -> StorageInteractor.getInstance().readSchedulesSaveSync().length() == 1));
        return schedule;
    }

    private static boolean doseRecorded(Calendar now, String schedule) {
        return App.call("GET", "dose_histories_with_adherence?year=" + now.get(Calendar.YEAR) + "&month=" + (now.get(Calendar.MONTH) + 1))
                .optJSONObject("data").optJSONArray("dose_history").toString().contains(schedule);
    }

    private static ScheduleRefresher refresher(Main main) {
        Main.bottomNavigationView.setSelectedItemId(R.id.drawer_schedule);
        App.settle(300);
        return (ScheduleRefresher) fragment(main, FragmentSchedule.class).onRefreshListener;
    }

    private static Button addButton(Main main) {
        return refresher(main).addButton;
    }

    private static String deviceId(Main main) {
        try {
            return new JSONObject(main.getIntent().getStringExtra("device")).getString("uuid");
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Whether the app has opened a screen of the type; screens of other types opened meanwhile (Main's add-schedule step) are passed over. */
    private static boolean started(Class<? extends Activity> type) {
        android.content.Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (next != null && !next.getComponent().getClassName().equals(type.getName())) shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(type.getName());
    }

    private static android.app.AlertDialog dialog() {
        assertTrue(App.waitFor(10, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        return (android.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Puts a Tallavo box in radio range: Bluetooth on with its permissions, the box advertising, and
     * every GATT link to its address handed to the box through Robolectric's Bluetooth shadows.
     */
    private static TallavoBox boxInRange(String address, String firmware) {
        return boxInRange(new TallavoBox(address, "Tallavo", firmware));
    }

    private static TallavoBox boxInRange(TallavoBox box) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        String address = box.address;
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(box.advertisedName);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt link = shadowOf(gatt);
            for (BluetoothGattService s : box.services()) link.addDiscoverableService(s);
            for (BluetoothGattCharacteristic c : box.notifying()) link.allowCharacteristicNotification(c);
            box.attach(gatt, link.getGattCallback());
            link.setGattCallback(box);
            link.notifyConnection(address);
        });
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(box.advertisement(device));
        return box;
    }

    private static <T extends Fragment> T fragment(Main main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }
}
