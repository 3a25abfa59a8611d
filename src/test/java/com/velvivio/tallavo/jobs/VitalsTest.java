package com.velvivio.tallavo.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.journeyapps.barcodescanner.BarcodeView;
import com.velvivio.tallavo.App;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.api.response.Device;
import com.velvivio.tallavo.model.storage.Storage;
import com.velvivio.tallavo.api.ApiCaller;
import com.velvivio.tallavo.service.BGService;
import com.velvivio.tallavo.service.CustomFirebaseMessagingService;
import com.velvivio.tallavo.view.vitals.ActivityDeviceUnpaired;
import com.velvivio.tallavo.view.vitals.ActivityReplaceVitalsDevice;
import com.velvivio.tallavo.view.vitals.ActivityMeasurementDetails;
import com.velvivio.tallavo.view.vitals.ActivitySyncNotification;
import com.velvivio.tallavo.view.vitals.VitasDeviceDetailActivity;
import com.velvivio.tallavo.view.vitals.fragment.FragmentBluetoothOff;
import com.velvivio.tallavo.view.vitals.fragment.FragmentSyncingDevice;
import com.velvivio.tallavo.service.BPService;
import com.velvivio.tallavo.service.VelveRiaService;
import com.velvivio.tallavo.utils.AuthHelper;
import com.velvivio.tallavo.view.vitals.VitalsManualScanActivity;
import com.velvivio.tallavo.view.Main;
import com.velvivio.tallavo.view.fragment.FragmentVitals;
import com.velvivio.tallavo.view.vitals.ActivityVitalsAddDeviceHome;
import com.velvivio.tallavo.view.vitals.VitalsRecordListActivity;
import com.velvivio.tallavo.view.vitals.VitasMachineConnectInstructionActivity;
import com.velvivio.tallavo.view.vitals.VitasMachineSearchingActivity;
import com.velvivio.tallavo.view.vitals.VitasQrCodeScannerActivity;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.User;
import com.velveria.pclinklibrary.meter.record.BloodGlucoseRecord;
import com.velveria.pclinklibrary.meter.record.BloodPressureRecord;
import com.velveria.pclinklibrary.meter.record.KTRecord;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;
import com.velvivio.tallavo.model.api.response.Record;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import app.scan.QrBarcodeCallback;
import stubs.devices.BleMeter;
import stubs.devices.QrCamera;
import stubs.devices.Td3128Meter;
import stubs.devices.Td4289Meter;

@RunWith(RobolectricTestRunner.class)
public class VitalsTest {

    /**
     * Host gap: Retrofit picks its Android platform (replies on the main thread) by the VM name; the
     * JVM's name gives replies on OkHttp's threads, where the app's callbacks may not touch views.
     */
    private static void retrofitOnAndroid() {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try { new retrofit2.Retrofit.Builder(); } finally { System.setProperty("java.vm.name", vm); }
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the signed-in app's background start-up work (v1 sync) end before the next test's app starts. */
    @After
    public void settle() {
        App.settle(3000);
    }

    /** Host gap: each test has a new Bluetooth adapter, while the meter library keeps the process's first one. */
    @Before
    public void newAdapter() {
        BluetoothUtil.adapter = null;
    }

    /** Main's vitals tab, with the user's meters loaded from the server. */
    private static FragmentVitals vitalsTab(Main main) {
        retrofitOnAndroid();
        Main.bottomNavigationView.setSelectedItemId(R.id.drawer_bp);
        FragmentVitals tab = (FragmentVitals) main.getSupportFragmentManager().findFragmentByTag("Vitas");
        App.waitFor(10, () -> !tab.mBinding.swipeRefresh.isRefreshing());
        return tab;
    }

    /** Vitals tab → add → BP card → the camera sees the meter's QR code (its MAC); returns the next screen. */
    private static Activity pairBpByQr(Main main, String qr) throws Exception {
        VitasQrCodeScannerActivity scanner = scanner(main, true);
        showQr(scanner, qr);
        App.waitFor(10, () -> scanner.binding.checked.getVisibility() == android.view.View.VISIBLE && idleDone(1300));
        return App.next(0);
    }

    /** Vitals tab → add → the BP or BG card: the QR scanner (camera use was allowed before). */
    private static VitasQrCodeScannerActivity scanner(Main main, boolean bp) {
        FragmentVitals tab = vitalsTab(main);
        tab.mBinding.btnAddDevice.performClick();
        ActivityVitalsAddDeviceHome home = (ActivityVitalsAddDeviceHome) App.next(0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        (bp ? home.mBinding.bloodPressureDevice : home.mBinding.bloodGlucoseDevice).getRoot().performClick();
        return (VitasQrCodeScannerActivity) App.next(0);
    }

    /** The camera sees the QR code. */
    private static void showQr(VitasQrCodeScannerActivity scanner, String qr) throws Exception {
        BarcodeView camera = scanner.binding.qrcodeScannerView.getBarcodeView();
        // host gap: the beep's sound file cannot be closed without --add-opens java.base/java.io; the phone is on silent
        Field cb = BarcodeView.class.getDeclaredField("callback");
        cb.setAccessible(true);
        ((QrBarcodeCallback) cb.get(camera)).beepManager.setBeepEnabled(false);
        QrCamera.show(camera, qr);
    }

    private static boolean idleDone(long millis) {
        idle(millis);
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
    }

    /** The meter is in reach of the phone's radio: it answers a GATT connection to its address. */
    private static BluetoothDevice inReach(BleMeter meter) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        BluetoothDevice d = adapter.getRemoteDevice(meter.address);
        shadowOf(d).setName(meter.name);
        shadowOf(d).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt g = shadowOf(gatt);
            g.addDiscoverableService(meter.service);
            g.allowCharacteristicNotification(meter.notify);
            g.setGattCallback(meter.link(gatt, g.getGattCallback()));
        });
        return d;
    }

    /** Instructions → OK: the system asks the user, who allows location. */
    private static void allowLocation(VitasMachineConnectInstructionActivity instructions) {
        Application app = RuntimeEnvironment.getApplication();
        instructions.mBinding.ok.performClick();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        instructions.onRequestPermissionsResult(instructions.getREQUEST_PERMISSION(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** The system creates the bound service for the next screen that binds it. */
    private static <S extends VelveRiaService> S serviceFor(Class<S> type) {
        Application app = RuntimeEnvironment.getApplication();
        S service = Robolectric.buildService(type).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
                new ComponentName(app, type), service.onBind(null));
        return service;
    }

    /** The user presses the meter's button: it advertises to the phone's running scans. */
    private static void advertise(BluetoothDevice device) {
        android.bluetooth.le.BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        App.waitFor(5, () -> !shadowOf(scanner).getScanCallbacks().isEmpty());
        for (ScanCallback c : shadowOf(scanner).getScanCallbacks())
            c.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
    }

    /** The app's dialog that shows the message now. */
    private static androidx.appcompat.app.AlertDialog dialogSaying(String message) {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            android.view.View text = d.findViewById(android.R.id.message);
            if (d.isShowing() && text instanceof android.widget.TextView && message.contentEquals(((android.widget.TextView) text).getText()))
                return (androidx.appcompat.app.AlertDialog) d;
        }
        return null;
    }

    @Test
    public void bgMeterPickedFromTheManualListSyncsItsReadings() {
        Td4289Meter meter = new Td4289Meter("C0:26:DA:00:00:01")
                .measure(2025, 2, 3, 7, 10, 105, Td4289Meter.AC, Td4289Meter.GLUCOSE)
                .measure(2025, 2, 3, 7, 12, 100, Td4289Meter.QC, Td4289Meter.GLUCOSE);   // control solution: not uploaded
        BluetoothDevice device = inReach(meter);
        Main main = App.signIn("1300031");
        scanner(main, false).binding.manualScan.performClick();
        VitasMachineConnectInstructionActivity instructions = (VitasMachineConnectInstructionActivity) App.next(0);
        assertEquals(main.getString(R.string.vitas_title_blood_glucose_device), instructions.mBinding.title.getText().toString());
        allowLocation(instructions);
        VitalsManualScanActivity list = (VitalsManualScanActivity) App.next(0);
        // the meter keeps advertising until the list shows it (laid out on a later frame)
        assertTrue(App.waitFor(10, () -> { advertise(device); idle(50); return list.mBinding.recyclerview.findViewHolderForAdapterPosition(0) != null; }));
        list.mBinding.recyclerview.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(App.waitFor(10, () -> Storage.getDevice(Device.Type.BG) != null));
        serviceFor(BGService.class);
        App.next(0);
        advertise(device);
        assertTrue(App.waitFor(30, () -> meter.off));
        idle(1300);
        VitalsRecordListActivity records = (VitalsRecordListActivity) App.next(0);
        assertEquals(0, meter.count(1));
        assertTrue(App.waitFor(10, () -> records.mBinding.list.getAdapter().getItemCount() == 1));
    }

    @Test
    public void aMeterOfAnotherAccountIsTakenOverWhenTheUserConfirms() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        pairBpByQr(App.signIn("1300032"), "A1B2C3D4E532");
        AuthHelper.INSTANCE.clearSession(app);
        while (shadowOf(app).getNextStartedActivity() != null) { /* screens left from the other account */ }
        VitasQrCodeScannerActivity scanner = scanner(App.signIn("1300033"), true);
        showQr(scanner, "A1B2C3D4E532");
        String offer = app.getString(R.string.vitals_device_override_message);
        assertTrue(App.waitFor(10, () -> dialogSaying(offer) != null));
        assertNull(Storage.getDevice(Device.Type.BP));
        dialogSaying(offer).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(App.waitFor(10, () -> { idle(100); return Storage.getDevice(Device.Type.BP) != null; }));   // saved 1.2 s after the reply
        assertEquals("A1:B2:C3:D4:E5:32", Storage.getDevice(Device.Type.BP).getMac_address());
        // Main's own location request came up meanwhile
        while (shadowOf(app).peekNextStartedActivity().getComponent() == null) shadowOf(app).getNextStartedActivity();
        assertEquals(VitasMachineConnectInstructionActivity.class, App.next(0).getClass());
    }

    @Test
    public void bluetoothTurnedOffWhileSearchingAsksToTurnItOn() {
        Application app = RuntimeEnvironment.getApplication();
        App.start();
        Storage.saveVitalsDevice(Device.Companion.getDeviceInstance(Device.Type.BG, "D0:00:00:00:13:36", "TRI TRIO"));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        serviceFor(BGService.class);
        org.robolectric.android.controller.ActivityController<VitasMachineSearchingActivity> screen = Robolectric.buildActivity(VitasMachineSearchingActivity.class,
                new Intent(app, VitasMachineSearchingActivity.class).putExtra("device_type", Device.Type.BG)).setup();
        VitasMachineSearchingActivity searching = screen.get();
        adapter.disable();
        // host gap: Robolectric's adapter does not announce its state; the system does
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle(100);
        FragmentBluetoothOff off = null;
        for (androidx.fragment.app.Fragment f : searching.getSupportFragmentManager().getFragments())
            if (f instanceof FragmentBluetoothOff) off = (FragmentBluetoothOff) f;
        off.mBinding.ok.performClick();
        assertTrue(adapter.isEnabled());
        // the screen starts over: searching again, the Bluetooth-off screen gone
        idle(100);
        java.util.List<androidx.fragment.app.Fragment> shown = screen.get().getSupportFragmentManager().getFragments();
        assertEquals(1, shown.size());
        assertEquals(Device.Type.BG, ((com.velvivio.tallavo.view.vitals.fragment.FragmentSearchingDevice) shown.get(0)).getMType());
    }

    /** A meter of a model the app does not know: the sync ends as failed, with retry offered. */
    @Test
    public void aMeterOfAnUnknownModelEndsTheSyncAsFailed() {
        BleMeter meter = new BleMeter("D0:00:00:00:13:51", "VELVERIA TD9999", 1) {
            @Override protected int projectCode() { return 0x9999; }
            @Override protected int[][] encode(int[] reading) { return new int[0][]; }
        };
        BluetoothDevice device = inReach(meter);
        App.signIn("1300051");
        Storage.saveVitalsDevice(Device.Companion.getDeviceInstance(Device.Type.BG, meter.address, meter.name));
        serviceFor(BGService.class);
        VitasMachineSearchingActivity searching = Robolectric.buildActivity(VitasMachineSearchingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VitasMachineSearchingActivity.class).putExtra("device_type", Device.Type.BG)).setup().get();
        advertise(device);
        assertTrue(App.waitFor(30, () -> {
            idle(100);
            for (androidx.fragment.app.Fragment f : searching.getSupportFragmentManager().getFragments())
                if (f instanceof FragmentSyncingDevice && ((FragmentSyncingDevice) f).getBindingView() != null
                        && Boolean.FALSE.equals(((FragmentSyncingDevice) f).getBindingView().getSuccess())) return true;
            return false;
        }));
    }

    @Test
    public void pairedByQrCodeTheBpMeterSyncsItsReadings() throws Exception {
        Td3128Meter meter = new Td3128Meter("A1:B2:C3:D4:E5:10")
                .measure(1, 2024, 3, 5, 8, 30, 128, 82, 70, false)
                .measure(2, 2024, 3, 6, 21, 5, 141, 93, 88, true);
        BluetoothDevice device = inReach(meter);
        Main main = App.signIn("1300002");
        // the session's JWT has expired: ApiCaller refreshes it on the first 401
        String refresh = Storage.getJwtRefreshToken();
        Storage.saveJwtToken("expired.jwt.token");
        VitasMachineConnectInstructionActivity instructions = (VitasMachineConnectInstructionActivity) pairBpByQr(main, "A1B2C3D4E510");
        assertEquals("A1:B2:C3:D4:E5:10", Storage.getDevice(Device.Type.BP).getMac_address());
        assertNotEquals("expired.jwt.token", Storage.getJwtToken());
        assertNotEquals(refresh, Storage.getJwtRefreshToken());
        allowLocation(instructions);
        serviceFor(BPService.class);
        VitasMachineSearchingActivity searching = (VitasMachineSearchingActivity) App.next(0);
        advertise(device);
        assertTrue(App.waitFor(30, () -> meter.off));
        idle(1300);
        Activity list = App.next(0);
        assertEquals(VitalsRecordListActivity.class, list.getClass());
        assertEquals(0, meter.count(1) + meter.count(2));
        assertTrue(searching.isFinishing());
    }

    @Test
    public void meterReadingsBecomeServerRecords() {
        Td3128Meter bp = new Td3128Meter("A1:B2:C3:D4:E5:20").measure(2, 2024, 12, 25, 23, 59, 141, 93, 88, true);
        Record r = Record.Companion.getInstance((BloodPressureRecord) MeterCmdService.parseRx25CmdAndRx26CmdToBloodPressureRecFor3128(User.User2,
                bp.answer(MeterCmdService.createTx25Cmd(0, User.User2)), bp.answer(MeterCmdService.createTx26Cmd(0, User.User2))), "d1");
        assertEquals(Arrays.asList(141, 93, 88, PCLinkLibraryEnum.IHB.Symbol2.getValue(), "d1"),
                Arrays.asList(r.getSystolic(), r.getDiastolic(), r.getHeart_rate(), r.getIhb(), r.getDevice_id()));
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(utc.format(new GregorianCalendar(2024, 11, 25, 23, 59).getTime()), r.getRecord_time());

        Td4289Meter bg = new Td4289Meter("C0:26:DA:00:00:01")
                .measure(2025, 1, 2, 7, 15, 312, Td4289Meter.PC, Td4289Meter.GLUCOSE)
                .measure(2025, 1, 2, 7, 20, 47, Td4289Meter.GENERAL, Td4289Meter.KETONE);
        Record glucose = Record.Companion.getInstance((BloodGlucoseRecord) bgReading(bg, 0), "d2");
        assertEquals(Arrays.asList(312, "PC"), Arrays.asList(glucose.getBg(), glucose.getSituation()));
        Record ketone = Record.Companion.getInstance((KTRecord) bgReading(bg, 1), "d2");
        assertEquals(1.56, ketone.getKetone(), 0);   // 47 / 30, floored to two decimals
        // both go up as "bg" records; the list and details read the ketone one as a ketone reading
        assertEquals(Arrays.asList(Record.Type.BG, Record.Type.Ketone), Arrays.asList(glucose.getType(), ketone.getType()));
    }

    @Test
    public void theRecordListOpensAReadingAndTheMeterDetailsUnpairIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Main main = App.signIn("1300035");
        retrofitOnAndroid();
        // synced before: the user's BG meter and a reading of it are on the server
        Device paired = ApiCaller.Companion.getInstance().addDevice(Device.Companion.getDeviceInstance(Device.Type.BG, "D0:00:00:00:13:35", "TRI TRIO")).execute().body().getData();
        Td4289Meter bg = new Td4289Meter("D0:00:00:00:13:35").measure(2025, 1, 2, 7, 15, 312, Td4289Meter.PC, Td4289Meter.GLUCOSE);
        ApiCaller.Companion.getInstance().addRecords(Collections.singletonList(Record.Companion.getInstance((BloodGlucoseRecord) bgReading(bg, 0), paired.getId()))).execute();
        // host gap: Robolectric connects every bind; the list binds without BIND_AUTO_CREATE, so a service that isn't running stays unbound
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BGService.class));
        FragmentVitals tab = vitalsTab(main);
        itemAt(tab.mBinding.listVitasDevice).performClick();
        VitalsRecordListActivity records = (VitalsRecordListActivity) App.next(0);
        itemAt(records.mBinding.list).performClick();
        ActivityMeasurementDetails reading = (ActivityMeasurementDetails) App.next(0);
        assertEquals(Integer.valueOf(312), reading.mBinding.getRecord().getBg());
        assertEquals(app.getString(R.string.measurement_info_note_glu), reading.mBinding.warningText.getText().toString());
        android.app.NotificationManager notifications = app.getSystemService(android.app.NotificationManager.class);
        int shown = shadowOf(notifications).getAllNotifications().size();
        shadowOf(records).clickMenuItem(R.id.info);
        VitasDeviceDetailActivity details = (VitasDeviceDetailActivity) App.next(0);
        assertEquals(paired.getId(), details.mBinding.getDevice().getId());
        assertEquals(shown, shadowOf(notifications).getAllNotifications().size());   // opening it posts nothing

        // the server's daily reminder while the app is in the background: its notification opens the sync prompt
        CustomFirebaseMessagingService push = Robolectric.buildService(CustomFirebaseMessagingService.class).create().get();
        App.foreground(false);
        push.onMessageReceived(pushed(21));
        ActivitySyncNotification prompt = (ActivitySyncNotification) tap(ActivitySyncNotification.class);
        assertEquals(Device.Type.BG, prompt.mBinding.getType());
        prompt.mBinding.yes.performClick();
        assertEquals(VitasMachineConnectInstructionActivity.class, App.next(0).getClass());

        details.mBinding.removeDevice.performClick();
        dialogSaying(app.getString(R.string.vitals_device_delete_confirm_message)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(App.waitFor(10, details::isFinishing));
        assertNull(Storage.getDevice(Device.Type.BG));
        assertEquals(0, ApiCaller.Companion.getInstance().getVitasDevices().execute().body().getData().size());

        // a meter taken over by another account: the server's message opens the unpaired screen
        push.onMessageReceived(pushed(22));
        ActivityDeviceUnpaired unpaired = (ActivityDeviceUnpaired) tap(ActivityDeviceUnpaired.class);
        unpaired.mBinding.ok.performClick();
        assertTrue(unpaired.isFinishing());
    }

    @Test
    public void anotherMeterFoundAfterTwentySecondsOfSearchingReplacesThePairedOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        App.signIn("1300041");
        retrofitOnAndroid();
        Device paired = ApiCaller.Companion.getInstance().addDevice(Device.Companion.getDeviceInstance(Device.Type.BG, "D0:00:00:00:13:41", "TRI TRIO")).execute().body().getData();
        Storage.saveVitalsDevice(paired);
        BluetoothDevice other = inReach(new Td4289Meter("C0:26:DA:00:00:41"));
        serviceFor(BGService.class);
        VitasMachineSearchingActivity searching = Robolectric.buildActivity(VitasMachineSearchingActivity.class,
                new Intent(app, VitasMachineSearchingActivity.class).putExtra("device_type", Device.Type.BG)).setup().get();
        // the paired meter stays silent: after 20 s the service looks for other meters nearby
        android.bluetooth.le.BluetoothLeScanner radio = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        assertTrue(App.waitFor(10, () -> { idle(1000); return shadowOf(radio).getScanCallbacks().size() >= 2; }));
        advertise(other);
        ActivityReplaceVitalsDevice replace = (ActivityReplaceVitalsDevice) App.next(5);
        assertTrue(searching.isFinishing());
        replace.mBinding.yes.performClick();
        assertEquals(VitasMachineSearchingActivity.class, App.next(10).getClass());
        assertEquals(paired.getId(), Storage.getDevice(Device.Type.BG).getId());
        assertEquals("C0:26:DA:00:00:41", Storage.getDevice(Device.Type.BG).getMac_address());
        java.util.List<Device> onServer = ApiCaller.Companion.getInstance().getVitasDevices().execute().body().getData();
        assertEquals(1, onServer.size());
        assertEquals("C0:26:DA:00:00:41", onServer.get(0).getMac_address());
    }

    /** The first row of a list, once laid out. */
    private static android.view.View itemAt(androidx.recyclerview.widget.RecyclerView list) {
        assertTrue(App.waitFor(10, () -> { idle(20); return list.findViewHolderForAdapterPosition(0) != null; }));
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    private static com.google.firebase.messaging.RemoteMessage pushed(int type) {
        android.os.Bundle b = new android.os.Bundle();
        b.putString("from", "sender");
        b.putString("type", String.valueOf(type));
        b.putString("data", "{}");
        return new com.google.firebase.messaging.RemoteMessage(b);
    }

    /** The user taps the app's notification that opens the screen. */
    private static Activity tap(Class<? extends Activity> screen) {
        Application app = RuntimeEnvironment.getApplication();
        for (android.app.Notification n : shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications()) {
            Intent opens = shadowOf(n.contentIntent).getSavedIntent();
            if (opens.getComponent() != null && opens.getComponent().getClassName().equals(screen.getName())) {
                app.startActivity(opens.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return App.next(0);
            }
        }
        throw new AssertionError("no notification opens " + screen.getSimpleName());
    }

    private static Object bgReading(Td4289Meter m, int i) {
        return MeterCmdService.parseRx25CmdAndRx26CmdToBloodGlucoseRec(User.User1,
                m.answer(MeterCmdService.createTx25Cmd(i, User.User1)), m.answer(MeterCmdService.createTx26Cmd(i, User.User1)));
    }

    @Test
    public void bgWhitelistAppliesToVelveriaMetersWhenCheckingIsOn() {
        App.start();
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        Application app = RuntimeEnvironment.getApplication();
        BluetoothDevice listed = inReach(new Td4289Meter("C0:26:DA:00:00:02"));
        BluetoothDevice unlisted = inReach(new Td4289Meter("C0:26:DA:00:00:09"));
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:26:DA:00:00:0A");
        shadowOf(other).setName("TRI TRIO");
        assertTrue(Device.Companion.passCompatibilityExamination(app, Device.Type.BG, unlisted));   // checking off
        com.google.android.gms.tasks.Task<Void> on = config.setDefaultsAsync(Collections.singletonMap("enable_bg_checking", true));
        App.waitFor(5, on::isComplete);
        assertTrue(Device.Companion.passCompatibilityExamination(app, Device.Type.BG, listed));
        assertFalse(Device.Companion.passCompatibilityExamination(app, Device.Type.BG, unlisted));
        assertTrue(Device.Companion.passCompatibilityExamination(app, Device.Type.BG, other));
        assertTrue(Device.Companion.passCompatibilityExamination(app, Device.Type.BP, unlisted));
    }

    /** Stand-in for the serial line of a meter on a PL2303 USB cable: bytes written out reach the meter, its replies come back in. */
    @org.robolectric.annotation.Implements(android.hardware.usb.UsbDeviceConnection.class)
    public static class SerialMeterLine extends org.robolectric.shadows.ShadowUsbDeviceConnection {
        static BleMeter meter;
        static final java.io.ByteArrayOutputStream written = new java.io.ByteArrayOutputStream();
        static final java.util.ArrayDeque<Byte> replies = new java.util.ArrayDeque<>();

        @org.robolectric.annotation.Implementation
        protected synchronized int bulkTransfer(android.hardware.usb.UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (endpoint.getDirection() == android.hardware.usb.UsbConstants.USB_DIR_OUT) {
                written.write(buffer, 0, length);
                if (written.size() >= 8) {
                    byte[] frame = written.toByteArray();
                    written.reset();
                    int[] cmd = new int[8];
                    for (int i = 0; i < 8; i++) cmd[i] = frame[i] & 0xFF;
                    int[] reply = meter.answer(cmd);
                    if (reply != null) for (int b : reply) replies.add((byte) b);
                }
                return length;
            }
            int n = 0;
            while (n < length && !replies.isEmpty()) buffer[n++] = replies.poll();
            return n;
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = SerialMeterLine.class)
    public void aMeterOnTheUsbSerialCableAnswersAReadingRequest() {
        Application app = RuntimeEnvironment.getApplication();
        SerialMeterLine.meter = new Td4289Meter("C0:26:DA:00:00:42").measure(2025, 4, 5, 8, 0, 123, Td4289Meter.AC, Td4289Meter.GLUCOSE);
        android.hardware.usb.UsbEndpoint in = new android.hardware.usb.UsbEndpoint(0x81, android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        android.hardware.usb.UsbEndpoint out = new android.hardware.usb.UsbEndpoint(0x02, android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        android.hardware.usb.UsbInterface serial = new android.hardware.usb.UsbInterface(0, 0, "serial", android.hardware.usb.UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        serial.setEndpoints(new android.os.Parcelable[]{in, out});
        android.hardware.usb.UsbConfiguration config = new android.hardware.usb.UsbConfiguration(1, "serial", 0, 50);
        config.setInterfaces(new android.os.Parcelable[]{serial});
        android.hardware.usb.UsbDevice cable = new android.hardware.usb.UsbDevice.Builder("/dev/bus/usb/001/002", tw.com.prolific.driver.pl2303.PL2303Driver.PROLIFIC_VENDOR_ID, 0x2303, 0, 0, 0,
                "Prolific", "USB-Serial Controller", "3.0", new android.hardware.usb.UsbConfiguration[]{config}, null, false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Default());
        shadowOf(app.getSystemService(android.hardware.usb.UsbManager.class)).addOrUpdateUsbDevice(cable, true);

        com.velveria.pclinklibrary.connection.PL2303Connection port =
                com.velveria.pclinklibrary.connection.util.ConnectionManager.createPL2303Connection(app, null);
        port.setBaudRate("9600");
        port.connect();
        assertTrue(App.waitFor(5, () -> port.getState() == com.velveria.pclinklibrary.connection.PL2303Connection.STATE_CONNECTED));
        port.send(MeterCmdService.createTx25Cmd(0, User.User1));
        int[] rx25 = port.receive(8);
        port.send(MeterCmdService.createTx26Cmd(0, User.User1));
        int[] rx26 = port.receive(8);
        Object reading = MeterCmdService.parseRx25CmdAndRx26CmdToBloodGlucoseRec(User.User1, rx25, rx26);
        assertEquals(123, ((BloodGlucoseRecord) reading).getGlucoseValue());
        port.disconnect();
    }
}
