/*
 * Stand-in for the Tallavo smart pill box itself (the BLE device, not a library): a seven-chamber box
 * that advertises the Tallavo scan service, accepts a GATT connection and keeps its own state (clock,
 * name, alarms, LED byte, opening history, battery, speed, firmware image). It speaks only through the
 * host's Bluetooth classes: it gives the services a real box exposes, answers each read and write the
 * app makes as a box would, and sends key notifications when a chamber is opened. A test hands it the
 * BluetoothGatt that Robolectric's Bluetooth shadows create (attach), and sets it as that gatt's
 * callback; the box then delivers the app's callbacks later on the main looper, as the stack does
 * from its own thread.
 *
 * Its own conventions: the hardware version string carries the chamber count from offset 8 (as the app
 * reads it), and a firmware image carries its version string, NUL-terminated, from byte 16 (after the
 * OAD header), which the box runs once all blocks have arrived.
 */
package stubs.devices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

public class TallavoBox extends BluetoothGattCallback {
    static final UUID MAIN_SERVICE = ti(0xaa90), TIME = ti(0xaa91), ALARM = ti(0xaa92), LED = ti(0xaa93),
            HISTORY = ti(0xaa94), RECORD_COUNT = ti(0xaa95), RESET = ti(0xaa96);
    static final UUID INFO_SERVICE = uuid16(0x180a), NAME = uuid16(0x2a24), FW_VERSION = uuid16(0x2a26),
            HW_VERSION = uuid16(0x2a27), SW_VERSION = uuid16(0x2a28), ACCOUNT = uuid16(0x2a29);
    static final UUID SPEED_SERVICE = ti(0xccc0), SPEED = ti(0xccc1), SPEED_SET = ti(0xccc2);
    static final UUID OAD_SERVICE = ti(0xffc0), OAD_IDENTIFY = ti(0xffc1), OAD_BLOCK = ti(0xffc2);
    static final UUID BATTERY_SERVICE = uuid16(0x180f), BATTERY_LEVEL = uuid16(0x2a19);
    static final UUID KEY_SERVICE = uuid16(0xffe0), KEY = uuid16(0xffe1);
    static final UUID CLIENT_CONFIG = uuid16(0x2902);
    /** The box clock counts seconds from local 2000-01-01 00:00. */
    static final long EPOCH = new GregorianCalendar(2000, Calendar.JANUARY, 1, 0, 0, 0).getTimeInMillis();
    static final int CHAMBERS = 7;

    public final String address;
    public final String advertisedName;
    public String firmwareVersion;
    public String name = "";
    public int battery = 90;
    public byte led;
    public byte[] alarms = new byte[9 * 6];
    public byte[] speed = {0x20, 0x03, 0x20, 0x03, 0x00, 0x00, 0x20, 0x03};
    public String account = "";
    /** Chamber openings not yet collected by the app, 5 bytes each (time, chamber bit). */
    public final List<byte[]> history = new ArrayList<>();
    public int resets;
    /** The running image's OAD header: version (bit 0 = image B), length in words, uid. */
    public short imageVersion = 0x0202;
    public short imageLength = 16;
    public byte[] imageUid = "TLVA".getBytes(StandardCharsets.US_ASCII);

    private long clockOffset; // box time minus host time, set when the app writes the time
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Handler air = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean keyNotify;
    private short newVersion, newLength;
    private ByteArrayOutputStream newImage;
    private int historyRead; // records handed out by the current history pass
    private int alarmChunk, alarmReadChunk; // the alarm table moves in three 18-byte chunks

    public TallavoBox(String address, String advertisedName, String firmwareVersion) {
        this.address = address;
        this.advertisedName = advertisedName;
        this.firmwareVersion = firmwareVersion;
        int rw = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
        int r = BluetoothGattCharacteristic.PROPERTY_READ, w = BluetoothGattCharacteristic.PROPERTY_WRITE;
        int n = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        services.add(service(MAIN_SERVICE, TIME, rw, ALARM, rw, LED, rw, HISTORY, r, RECORD_COUNT, rw, RESET, w));
        services.add(service(INFO_SERVICE, NAME, rw, FW_VERSION, r, HW_VERSION, r, SW_VERSION, r, ACCOUNT, rw));
        services.add(service(SPEED_SERVICE, SPEED, r, SPEED_SET, w));
        services.add(service(OAD_SERVICE, OAD_IDENTIFY, w | n, OAD_BLOCK,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | w));
        services.add(service(BATTERY_SERVICE, BATTERY_LEVEL, r | n));
        services.add(service(KEY_SERVICE, KEY, r | n));
    }

    /** What the box advertises: flags, the Tallavo scan service and its name. */
    public ScanResult advertisement(BluetoothDevice device) {
        byte[] name = advertisedName.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.write(2); ad.write(0x01); ad.write(0x06);
        ad.write(3); ad.write(0x03); ad.write(0xf0); ad.write(0xff);
        ad.write(name.length + 1); ad.write(0x09); ad.write(name, 0, name.length);
        return new ScanResult(device, ScanRecord.parseFromBytes(ad.toByteArray()), -60, System.nanoTime());
    }

    public List<BluetoothGattService> services() {
        return services;
    }

    /** The characteristics a central may turn notifications on for. */
    public List<BluetoothGattCharacteristic> notifying() {
        List<BluetoothGattCharacteristic> out = new ArrayList<>();
        for (BluetoothGattService s : services)
            for (BluetoothGattCharacteristic c : s.getCharacteristics())
                if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) out.add(c);
        return out;
    }

    /** A central asks for a GATT link to the box; app is the callback it gave. The link comes up when the host reports it. */
    public void attach(BluetoothGatt gatt, BluetoothGattCallback app) {
        this.app = app;
    }

    /** The user opens a chamber (0 = first): the box logs it and, with key notifications on, tells the app. */
    public void openChamber(int chamber) {
        byte[] record = Arrays.copyOf(timeBytes(System.currentTimeMillis() + clockOffset), 5);
        record[4] = (byte) ((1 << chamber) | (led & 0x80));
        if (gatt != null && keyNotify) {
            notifyApp(characteristic(KEY), record);
        } else {
            history.add(record);
        }
    }

    // ---- what arrives over the air from the central (called by the shadow's gatt) ----

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        BluetoothGattCallback to = app;
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            gatt = g;
            keyNotify = false;
            refreshValues();
        } else {
            gatt = null;
        }
        air.post(() -> to.onConnectionStateChange(g, status, newState));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        BluetoothGattCallback to = app;
        air.post(() -> to.onServicesDiscovered(g, status));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] ignored, int status) {
        UUID id = c.getUuid();
        if (id.equals(HISTORY)) {
            // up to four records a read, as the box pages its log
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            for (int i = 0; i < 4 && historyRead < history.size(); i++) page.write(history.get(historyRead++), 0, 5);
            c.setValue(page.toByteArray());
        } else if (id.equals(ALARM)) {
            c.setValue(Arrays.copyOfRange(alarms, alarmReadChunk * 18, alarmReadChunk * 18 + 18));
            alarmReadChunk = (alarmReadChunk + 1) % 3;
        } else {
            if (id.equals(RECORD_COUNT)) historyRead = 0;
            refreshValues();
        }
        byte[] value = c.getValue();
        BluetoothGattCallback to = app;
        air.post(() -> to.onCharacteristicRead(g, c, value, status));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        UUID id = c.getUuid();
        byte[] v = c.getValue();
        if (id.equals(TIME)) {
            clockOffset = parseTime(v) - System.currentTimeMillis();
        } else if (id.equals(RECORD_COUNT)) {
            // the central has collected the log: the box drops what it handed out
            history.subList(0, Math.min(historyRead, history.size())).clear();
            historyRead = 0;
        } else if (id.equals(NAME)) {
            name = new String(v, StandardCharsets.UTF_8).trim();
        } else if (id.equals(ACCOUNT)) {
            account = new String(v, StandardCharsets.UTF_8);
        } else if (id.equals(LED)) {
            led = v[0];
        } else if (id.equals(ALARM)) {
            System.arraycopy(v, 0, alarms, alarmChunk * 18, Math.min(v.length, 18));
            alarmChunk = (alarmChunk + 1) % 3;
        } else if (id.equals(SPEED_SET)) {
            speed = v.clone();
        } else if (id.equals(RESET)) {
            resets++;
            name = "";
            account = "";
            alarms = new byte[9 * 6];
            history.clear();
        } else if (id.equals(OAD_IDENTIFY)) {
            identify(v);
        } else if (id.equals(OAD_BLOCK)) {
            block(v);
        }
        BluetoothGattCallback to = app;
        air.post(() -> to.onCharacteristicWrite(g, c, status));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        if (d.getCharacteristic().getUuid().equals(KEY)) {
            keyNotify = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }
        BluetoothGattCallback to = app;
        air.post(() -> to.onDescriptorWrite(g, d, status));
    }

    // ---- OAD ----

    /** A short write asks which image runs; a full header offers a new image of the other type. */
    private void identify(byte[] v) {
        if (v.length < 8) {
            byte[] header = new byte[8];
            header[0] = (byte) imageVersion; header[1] = (byte) (imageVersion >> 8);
            header[2] = (byte) imageLength; header[3] = (byte) (imageLength >> 8);
            System.arraycopy(imageUid, 0, header, 4, 4);
            notifyApp(characteristic(OAD_IDENTIFY), header);
            return;
        }
        short ver = (short) ((v[0] & 0xff) | (v[1] << 8));
        if ((ver & 1) == (imageVersion & 1)) {
            // same image slot as the running one: the box refuses by sending its own header back
            identify(new byte[1]);
            return;
        }
        newVersion = ver;
        newLength = (short) ((v[2] & 0xff) | (v[3] << 8));
        newImage = new ByteArrayOutputStream();
    }

    private void block(byte[] v) {
        if (newImage == null) return;
        int blockNo = (v[0] & 0xff) | ((v[1] & 0xff) << 8);
        if (blockNo * 16 != newImage.size()) return; // out of order: dropped, as the box would
        newImage.write(v, 2, 16);
        if (newImage.size() >= newLength * 4) {
            byte[] image = newImage.toByteArray();
            newImage = null;
            imageVersion = newVersion;
            imageLength = newLength;
            imageUid = Arrays.copyOfRange(image, 8, 12);
            int end = 16;
            while (end < image.length && image[end] != 0) end++;
            firmwareVersion = new String(image, 16, end - 16, StandardCharsets.US_ASCII);
            // the box reboots into the new image without a word; the host sees the link gone
            // only when the link's supervision timeout runs out, seconds later
            BluetoothGatt g = gatt;
            BluetoothGattCallback to = app;
            gatt = null;
            air.postDelayed(() -> to.onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED), 5000);
        }
    }

    // ---- helpers ----

    private void notifyApp(BluetoothGattCharacteristic c, byte[] value) {
        BluetoothGatt g = gatt;
        BluetoothGattCallback to = app;
        air.post(() -> {
            c.setValue(value);
            to.onCharacteristicChanged(g, c, value);
        });
    }

    /** Puts the box's present state in the readable characteristics. */
    private void refreshValues() {
        characteristic(TIME).setValue(timeBytes(System.currentTimeMillis() + clockOffset));
        characteristic(ALARM).setValue(Arrays.copyOf(alarms, 18));
        alarmChunk = alarmReadChunk = 0;
        characteristic(LED).setValue(new byte[]{led});
        characteristic(RECORD_COUNT).setValue(new byte[]{(byte) history.size()});
        characteristic(HISTORY).setValue(new byte[0]);
        characteristic(NAME).setValue(name.isEmpty() ? new byte[1] : name.getBytes(StandardCharsets.UTF_8));
        characteristic(FW_VERSION).setValue(firmwareVersion);
        characteristic(HW_VERSION).setValue("LIIF7-A " + CHAMBERS);
        characteristic(SW_VERSION).setValue(firmwareVersion);
        characteristic(ACCOUNT).setValue(account.isEmpty() ? new byte[1] : account.getBytes(StandardCharsets.UTF_8));
        characteristic(SPEED).setValue(speed);
        characteristic(BATTERY_LEVEL).setValue(new byte[]{(byte) battery});
        characteristic(KEY).setValue(Arrays.copyOf(timeBytes(System.currentTimeMillis() + clockOffset), 5));
    }

    private BluetoothGattCharacteristic characteristic(UUID id) {
        for (BluetoothGattService s : services) {
            BluetoothGattCharacteristic c = s.getCharacteristic(id);
            if (c != null) return c;
        }
        return null;
    }

    private static byte[] timeBytes(long millis) {
        int s = (int) ((millis - EPOCH) / 1000);
        return new byte[]{(byte) s, (byte) (s >> 8), (byte) (s >> 16), (byte) (s >> 24)};
    }

    private static long parseTime(byte[] v) {
        long s = (v[0] & 0xffL) | (v[1] & 0xffL) << 8 | (v[2] & 0xffL) << 16 | (v[3] & 0xffL) << 24;
        return EPOCH + s * 1000;
    }

    private static BluetoothGattService service(UUID id, Object... chars) {
        BluetoothGattService s = new BluetoothGattService(id, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < chars.length; i += 2) {
            int props = (Integer) chars[i + 1];
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic((UUID) chars[i], props,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            if ((props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            s.addCharacteristic(c);
        }
        return s;
    }

    private static UUID uuid16(int id) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }

    private static UUID ti(int id) {
        return UUID.fromString(String.format("f000%04x-0451-4000-b000-000000000000", id));
    }
}
