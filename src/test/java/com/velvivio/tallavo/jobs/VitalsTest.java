package com.velvivio.tallavo.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.journeyapps.barcodescanner.BarcodeView;
import com.velvivio.tallavo.App;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.api.response.Device;
import com.velvivio.tallavo.model.storage.Storage;
import com.velvivio.tallavo.service.BPService;
import com.velvivio.tallavo.view.Main;
import com.velvivio.tallavo.view.fragment.FragmentVitals;
import com.velvivio.tallavo.view.vitals.ActivityVitalsAddDeviceHome;
import com.velvivio.tallavo.view.vitals.VitalsRecordListActivity;
import com.velvivio.tallavo.view.vitals.VitasMachineConnectInstructionActivity;
import com.velvivio.tallavo.view.vitals.VitasMachineSearchingActivity;
import com.velvivio.tallavo.view.vitals.VitasQrCodeScannerActivity;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.User;
import com.velveria.pclinklibrary.meter.record.BloodGlucoseRecord;
import com.velveria.pclinklibrary.meter.record.BloodPressureRecord;
import com.velveria.pclinklibrary.meter.record.KTRecord;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;
import com.velvivio.tallavo.model.api.response.Record;
import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.runners.MethodSorters;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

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
@FixMethodOrder(MethodSorters.NAME_ASCENDING)   // the signed-in test last: its app's late start-up work would end the next test's session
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
        FragmentVitals tab = vitalsTab(main);
        tab.mBinding.btnAddDevice.performClick();
        ActivityVitalsAddDeviceHome home = (ActivityVitalsAddDeviceHome) App.next(0);
        // camera use was allowed before
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        home.mBinding.bloodPressureDevice.getRoot().performClick();
        VitasQrCodeScannerActivity scanner = (VitasQrCodeScannerActivity) App.next(0);
        BarcodeView camera = scanner.binding.qrcodeScannerView.getBarcodeView();
        // host gap: the beep's sound file cannot be closed without --add-opens java.base/java.io; the phone is on silent
        Field cb = BarcodeView.class.getDeclaredField("callback");
        cb.setAccessible(true);
        ((QrBarcodeCallback) cb.get(camera)).beepManager.setBeepEnabled(false);
        QrCamera.show(camera, qr);
        App.waitFor(10, () -> scanner.binding.checked.getVisibility() == android.view.View.VISIBLE && idleDone(1300));
        return App.next(0);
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

    @Test
    public void pairedByQrCodeTheBpMeterSyncsItsReadings() throws Exception {
        Td3128Meter meter = new Td3128Meter("A1:B2:C3:D4:E5:10")
                .measure(1, 2024, 3, 5, 8, 30, 128, 82, 70, false)
                .measure(2, 2024, 3, 6, 21, 5, 141, 93, 88, true);
        BluetoothDevice device = inReach(meter);
        Application app = RuntimeEnvironment.getApplication();
        // host gap: the previous test's signed-in app still answers its late v1 sync with a 401 (which ends the session); let it land first
        App.start();
        App.settle(3000);
        Main main = App.signIn("1300002");
        // the session's JWT has expired: ApiCaller refreshes it on the first 401
        String refresh = Storage.getJwtRefreshToken();
        Storage.saveJwtToken("expired.jwt.token");
        VitasMachineConnectInstructionActivity instructions = (VitasMachineConnectInstructionActivity) pairBpByQr(main, "A1B2C3D4E510");
        assertEquals("A1:B2:C3:D4:E5:10", Storage.getDevice(Device.Type.BP).getMac_address());
        assertNotEquals("expired.jwt.token", Storage.getJwtToken());
        assertNotEquals(refresh, Storage.getJwtRefreshToken());
        instructions.mBinding.ok.performClick();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
        // the system asks the user, who allows location
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        instructions.onRequestPermissionsResult(102, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // the system creates the bound service for the screen
        BPService service = Robolectric.buildService(BPService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BPService.class),
                new ComponentName(app, BPService.class), service.onBind(null));
        VitasMachineSearchingActivity searching = (VitasMachineSearchingActivity) App.next(0);
        App.waitFor(5, () -> !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // the user presses the meter's button: it advertises
        for (ScanCallback c : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())
            c.onScanResult(ScanSettings_ALL, new ScanResult(device, null, -50, 0));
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
        assertEquals(Arrays.asList(141, 93, 88, PCLinkLibraryEnum.IHB.values()[3].getValue(), "d1"),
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

    private static final int ScanSettings_ALL = android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES;
}
