// Stand-in for a TD4289 blood glucose meter ("VELVERIA TD4289", one user) on Bluetooth LE;
// see BleMeter for the link and the command protocol. It holds the readings put into it with
// measure(); reply 0x25 carries the time, 0x26 the value (mg/dL, little-endian), the strip code and
// the meal flag (AC, PC, QC for control solution) with the kind of test (glucose or ketone).
package stubs.devices;

public class Td4289Meter extends BleMeter {
    public static final int GENERAL = 0, AC = 1, PC = 2, QC = 3;
    public static final int GLUCOSE = 0, KETONE = 7;

    public Td4289Meter(String address) {
        super(address, "VELVERIA TD4289", 1);
    }

    @Override
    protected int projectCode() {
        return 0x4289;
    }

    /** Stores a reading, as a test on the meter does: value, meal flag and kind of test. */
    public Td4289Meter measure(int year, int month, int day, int hour, int minute, int value, int meal, int kind) {
        memory.get(0).add(new int[]{year, month, day, hour, minute, value, meal, kind});
        return this;
    }

    @Override
    protected int[][] encode(int[] r) {
        int[] date = dateBytes(r[0], r[1], r[2]);
        return new int[][]{
                {date[0], date[1], r[4], r[3]},
                {r[5] & 0xFF, r[5] >> 8, 1, (r[6] << 6) | (r[7] << 2)}};
    }
}
