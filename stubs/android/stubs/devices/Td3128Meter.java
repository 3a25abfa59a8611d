// Stand-in for a TD3128 blood pressure meter ("VELVERIA TD3128", four user slots) on
// Bluetooth LE; see BleMeter for the link and the command protocol. It holds the readings put
// into it with measure(); reply 0x25 carries the time (and the IHB flag), 0x26 systolic, mean
// arterial pressure, pulse and diastolic.
package stubs.devices;

public class Td3128Meter extends BleMeter {
    public Td3128Meter(String address) {
        super(address, "VELVERIA TD3128", 4);
    }

    @Override
    protected int projectCode() {
        return 0x3128;
    }

    /** Stores a reading in a user slot (1..4), as taking a measurement on the meter does. */
    public Td3128Meter measure(int user, int year, int month, int day, int hour, int minute,
                               int systolic, int diastolic, int pulse, boolean ihb) {
        memory.get(user - 1).add(new int[]{year, month, day, hour, minute, systolic, diastolic, pulse, ihb ? 1 : 0});
        return this;
    }

    @Override
    protected int[][] encode(int[] r) {
        int[] date = dateBytes(r[0], r[1], r[2]);
        int mean = (r[5] + 2 * r[6]) / 3;
        return new int[][]{
                {date[0], date[1], r[4] | (r[8] << 6), r[3]},
                {r[5], mean, r[7], r[6]}};
    }
}
