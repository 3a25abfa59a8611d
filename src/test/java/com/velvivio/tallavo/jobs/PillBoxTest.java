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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.velvivio.tallavo.App;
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
        Activity back = pair(main, "Kitchen");
        assertEquals(Main.class, back.getClass());
        assertEquals("Kitchen", box.name);
        assertTrue(back.getIntent().getStringExtra("device").contains("C0:12:00:00:00:01"));
    }

    /** Chamber opened on a paired box: the opening reaches openchamberhistories and the in-app notice. */
    @Test
    public void openedChamberIsRecorded() {
        TallavoBox box = boxInRange("C0:12:00:00:00:02", "2.0.7");
        pair(App.signIn("1200002"), "Hall");
        int before = serverLog("POST production.tallavo.example/api/v1/openchamberhistories -> 200");
        box.openChamber(6); // the box's last chamber is Sunday
        assertTrue(App.waitFor(10, () -> serverLog("POST production.tallavo.example/api/v1/openchamberhistories -> 200") > before));
        assertTrue(App.waitFor(5, () -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null
                && org.robolectric.shadows.ShadowToast.getTextOfLatestToast().contains("Hall")));
    }

    /** Adds the box in range through the app's screens, from the schedule tab to the naming dialog; returns the screen it ends on. */
    private static Activity pair(Main main, String name) {
        Main.bottomNavigationView.setSelectedItemId(R.id.drawer_schedule);
        App.settle(300);
        FragmentSchedule schedule = fragment(main, FragmentSchedule.class);
        ((app.family.ui.ScheduleRefresher) schedule.onRefreshListener).addButton.performClick();
        Activity root = App.next(0);
        root.findViewById(R.id.constraintsLayout_add_smart_tallavo).performClick();
        click(App.next(0), "OK");                               // TallavoBattery
        click(App.next(0), RuntimeEnvironment.getApplication().getString(R.string.yes)); // TallavoPush
        TallavoScan scan = (TallavoScan) App.next(0);
        RecyclerView list = App.views(scan.getWindow().getDecorView(), RecyclerView.class).get(0);
        assertTrue(App.waitFor(5, () -> scan.adapter.getItemCount() == 1));
        list.measure(0, 0); list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        App.next(0); // TallavoAdd connects and reads the box
        assertTrue(App.waitFor(20, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        android.app.AlertDialog naming = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        App.views(naming.getWindow().getDecorView(), EditText.class).get(0).setText(name);
        naming.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return App.next(20);
    }

    private static int serverLog(String line) {
        try {
            int n = 0;
            for (String l : java.nio.file.Files.readAllLines(java.nio.file.Paths.get("target/stub-server/server.log"))) if (l.contains(line)) n++;
            return n;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Puts a Tallavo box in radio range: Bluetooth on with its permissions, the box advertising, and
     * every GATT link to its address handed to the box through Robolectric's Bluetooth shadows.
     */
    private static TallavoBox boxInRange(String address, String firmware) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        TallavoBox box = new TallavoBox(address, "Tallavo", firmware);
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

    private static void click(Activity screen, String text) {
        for (Button b : App.views(screen.getWindow().getDecorView(), Button.class)) {
            if (b.getText().toString().equals(text) && b.getVisibility() == View.VISIBLE) {
                b.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + text + " on " + screen);
    }

    private static <T extends Fragment> T fragment(Main main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }
}
