// Stand-in for a Bluetooth LE meter of the "TD" family (the hardware the meter library
// com.velveria.pclinklibrary talks to): what the meter advertises (address, name), the GATT
// service it offers (one notifying and one writable characteristic), and its side of the command
// protocol: 8-byte frames 0x51, command, 4 data bytes, 0xA3, one-byte sum; each command written to
// it is answered with a frame of the same command code on the notifying characteristic. The
// readings it answers with are the ones it holds. Subclasses say which model it is and how one
// stored reading is encoded.
package stubs.devices;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class BleMeter {
    public static final UUID SERVICE = UUID.fromString("00001523-1212-efde-1523-785feabcd123");
    public static final UUID RX = UUID.fromString("00001524-1212-efde-1523-785feabcd123");
    public static final UUID TX = UUID.fromString("00001525-1212-efde-1523-785feabcd123");
    public static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String address;
    public final String name;
    /** Readings per user slot (index 0 = user 1); the meter's memory. */
    public final List<List<int[]>> memory = new ArrayList<>();
    /** True after command 0x50 (power off / Bluetooth off). */
    public boolean off;
    public final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    public final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(TX,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    public final BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(RX,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();

    protected BleMeter(String address, String name, int users) {
        this.address = address;
        this.name = name;
        for (int i = 0; i < users; i++) memory.add(new ArrayList<>());
        notify.addDescriptor(new BluetoothGattDescriptor(CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(write);
    }

    /** Project code as the meter reports it in reply 0x24, e.g. 0x3128. */
    protected abstract int projectCode();

    /** Replies 0x25 and 0x26 (without checksum) for one stored reading. */
    protected abstract int[][] encode(int[] reading);

    /** Number of readings held for a user slot (1..n); 0 means the current user (slot 1). */
    public int count(int user) {
        return slot(user).size();
    }

    private List<int[]> slot(int user) {
        return memory.get(Math.max(0, user - 1));
    }

    /**
     * The link between a phone's GATT client and this meter: the returned callback goes where the
     * phone's GATT reports to; it passes every event on to the phone's callback and, as the meter,
     * answers commands and connects a moment after the phone asked (on the main looper, as a radio
     * answers later).
     */
    public BluetoothGattCallback link(BluetoothGatt gatt, BluetoothGattCallback phone) {
        BluetoothGattCallback link = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                phone.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                phone.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                phone.onDescriptorWrite(g, d, status);
                // notifications on: the meter announces itself with its wake-up frame
                if (d.getUuid().equals(CCC)) notifyPhone(g, phone, frame(0x22, 0, 0, 0, 0));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] piece = c.getValue();
                phone.onCharacteristicWrite(g, c, status);
                if (!c.getUuid().equals(RX) || piece == null) return;
                incoming.write(piece, 0, piece.length);
                byte[] in = incoming.toByteArray();
                if (in.length < 8) return;
                incoming.reset();
                int[] cmd = new int[8];
                for (int i = 0; i < 8; i++) cmd[i] = in[i] & 0xFF;
                int[] reply = answer(cmd);
                if (reply != null) notifyPhone(g, phone, reply);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
                phone.onCharacteristicChanged(g, c, value);
            }
        };
        new Handler(Looper.getMainLooper()).post(() ->
                link.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
        return link;
    }

    private void notifyPhone(BluetoothGatt g, BluetoothGattCallback phone, int[] frame) {
        byte[] bytes = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) bytes[i] = (byte) frame[i];
        notify.setValue(bytes);
        phone.onCharacteristicChanged(g, notify, bytes);
    }

    /** The meter's answer to one command frame; null for commands it does not answer. */
    public synchronized int[] answer(int[] cmd) {
        int sum = 0;
        for (int i = 0; i < 7; i++) sum += cmd[i];
        if (cmd[0] != 0x51 || cmd[6] != 0xA3 || (sum & 0xFF) != cmd[7]) return null;
        switch (cmd[1]) {
            case 0x22:
                return frame(0x22, 0, 0, projectCode() & 0xFF, projectCode() >> 8);
            case 0x24:
                return frame(0x24, projectCode() & 0xFF, projectCode() >> 8, 1, memory.size());
            case 0x2B: {
                int n = count(cmd[2]);
                return frame(0x2B, n & 0xFF, n >> 8, n & 0xFF, n >> 8);
            }
            case 0x25:
            case 0x26: {
                List<int[]> slot = slot(cmd[5]);
                int index = cmd[2] + (cmd[3] << 8);
                if (index >= slot.size()) return frame(cmd[1], 0, 0, 0, 0);
                int[] part = encode(slot.get(index))[cmd[1] - 0x25];
                return frame(cmd[1], part[0], part[1], part[2], part[3]);
            }
            case 0x33:
                return frame(0x33, cmd[2], cmd[3], cmd[4], cmd[5]);
            case 0x52:
                if (cmd[2] == 0xFF || cmd[2] == 0) {
                    for (List<int[]> s : memory) if (cmd[2] == 0xFF || s == memory.get(0)) s.clear();
                } else {
                    slot(cmd[2]).clear();
                }
                return frame(0x52, 0, 0, 0, 0);
            case 0x50:
                off = true;
                return null;
            default:
                return null;
        }
    }

    /** A reply frame: 0x51, command, 4 data bytes, 0xA3 and the one-byte sum. */
    public static int[] frame(int command, int d2, int d3, int d4, int d5) {
        int[] f = {0x51, command, d2 & 0xFF, d3 & 0xFF, d4 & 0xFF, d5 & 0xFF, 0xA3, 0};
        int sum = 0;
        for (int i = 0; i < 7; i++) sum += f[i];
        f[7] = sum & 0xFF;
        return f;
    }

    /** Date bytes 2 and 3 (day and month, year and month's top bit) as the meter stores them. */
    protected static int[] dateBytes(int year, int month, int day) {
        return new int[]{day + ((month & 0x07) << 5), (year - 2000) * 2 + (month >> 3)};
    }
}
