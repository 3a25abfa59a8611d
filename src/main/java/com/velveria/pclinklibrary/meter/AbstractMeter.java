package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.exceptions.MethodCanNotBeInvokedException;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.DeviceModelRecord;
import com.velveria.pclinklibrary.meter.record.MaskOrFirmwareVersionWithDateRecord;
import com.velveria.pclinklibrary.meter.record.SerialNumberRecord;
import com.velveria.pclinklibrary.meter.record.StorageNumberAndNewestIndexRecord;
import com.velveria.pclinklibrary.meter.record.SystemClockRecord;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Base for meters that talk over one AbstractConnection. Subclasses supply only how the stored
 * record at an index is read and parsed.
 */
public abstract class AbstractMeter {
    public PCLinkLibraryEnum.MeterUsers meterUsers;
    public final AbstractConnection mConnection;

    public AbstractMeter(AbstractConnection connection, PCLinkLibraryEnum.MeterUsers meterUsers) {
        this.mConnection = connection;
        this.meterUsers = meterUsers;
    }

    /**
     * These timing and retry values are written into the connection itself. They therefore also
     * apply to any other user of the same connection.
     */
    public AbstractMeter(AbstractConnection connection, PCLinkLibraryEnum.MeterUsers meterUsers,
            int txOneByteDelayInMillis, int txCommandDelayInMillis, int rxTimeoutInMillis,
            int retryTimes) {
        this.mConnection = connection;
        this.meterUsers = meterUsers;
        this.mConnection.setTxOneByteDelayInMillis(txOneByteDelayInMillis);
        this.mConnection.setTxCommandDelayInMillis(txCommandDelayInMillis);
        this.mConnection.setRxTimeoutInMillis(rxTimeoutInMillis);
        this.mConnection.setRetryTimes(retryTimes);
    }

    /**
     * Send custom cmd.
     * 
     * @param customCmd
     *            The command to send.
     * @return The received response, or null if sending failed.
     */
    public int[] sendCustomCmd(int[] customCmd) {
        // Any exception gives null, not only a failed send.
        try {
            return mConnection.sendAndReceive(customCmd);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Set blood pressure unit.
     * 
     * @param isKpaUnit
     *            true sets the unit bit, false clears it.
     * @return Operation success return true;failed return false;
     */
    public boolean setBPUnit(boolean isKpaUnit) {
        // Read, change one bit, write back. The current Rx21 settings are reused as the Tx31 body,
        // so every other bit keeps its value.
        int[] rx21Cmd = mConnection.sendAndReceive(MeterCmdService.createTx21Cmds());
        if (MeterCmdService.parseRx21Cmds(rx21Cmd)) {
            int[] tx31Cmd;
            int[] rx31Cmd;
            if (isKpaUnit) {
                // Example: 0x45 | 0x20 = 0x65, and 0x65 & 0xdf = 0x45. The mask also drops any
                // bits above the low byte.
                rx21Cmd[2] = rx21Cmd[2] | 0x20;
            } else {
                rx21Cmd[2] = rx21Cmd[2] & 0xdf;
            }
            tx31Cmd = MeterCmdService.createTx31Cmd(rx21Cmd);

            rx31Cmd = mConnection.sendAndReceive(tx31Cmd);
            return MeterCmdService.parseRx31Cmds(rx31Cmd);
        }
        // Nothing is written when the Rx21 reply does not parse.
        return false;
    }

    /**
     * Set the system clock to the meter.
     * 
     * @param date
     *            The system clock time.
     * @return Operation success return true; the operation failed return
     *         false;
     * 
     */
    public boolean setSystemClock(Date date) {
        return MeterCmdService
                .parseRx33Cmd(mConnection.sendAndReceive(MeterCmdService.createTx33Cmd(date)));
    }

    /**
     * Get the system clock from the meter.
     * 
     * @return The system clock time.
     */
    public SystemClockRecord getSystemClock() {
        return MeterCmdService.parseRx23Cmd(mConnection.sendAndReceive(MeterCmdService
                .createTx23Cmd()));
    }

    /**
     * Get total storage number and newest storage index.
     * 
     * 
     * @return The StorageNumberAndNewestIndexRecord.
     * 
     */
    public StorageNumberAndNewestIndexRecord getStorageNumberAndNewestIndex(PCLinkLibraryEnum.User user) {
        return MeterCmdService.parseRx2BCmd(user,
                mConnection.sendAndReceive(MeterCmdService.createTx2BCmd(user)));
    }

    /**
     * Clear the measure records of the given user.
     * 
     * @param user
     *            The user whose records are cleared.
     * @return Operation success return true else return false.
     */
    public boolean clearMeasureRecords(PCLinkLibraryEnum.User user) {
        return MeterCmdService.parseRx52Cmd(mConnection
                .sendAndReceive(MeterCmdService.createTx52Cmd(user)));
    }

    /**
     * Get specify index storage data of the current user.
     * 
     * @param index If it is 12 storage records, then index can be set to 0 to 11.
     * @return The AbstractRecord.
     * 
     */
    public AbstractRecord getStorageDataRecord(int index) {
        return getStorageDataRecord(index, PCLinkLibraryEnum.User.CurrentUser);
    }

    /**
     * index is 0-based and below the storage number reported by getStorageNumberAndNewestIndex for
     * that user.
     */
    public abstract AbstractRecord getStorageDataRecord(int index, PCLinkLibraryEnum.User user);

    /**
     * Whether storage data records can be read in the old firmware way; false
     * by default.
     */
    public boolean canGetStorageDataRecordOldFirmware(int index, PCLinkLibraryEnum.User user) {
        return false;
    }

    /**
     * Get all storage data records of the given user.
     * 
     * @return A list of all storage data records.
     */
    public List<AbstractRecord> getAllStorageDataRecord(PCLinkLibraryEnum.User user) {
        // Throws before any traffic if this meter does not support the user.
        checkUserType(user);
        List<AbstractRecord> records = new ArrayList<AbstractRecord>();
        // One round trip reads the count, then getStorageDataRecord runs once per index from 0 to
        // count-1. A count of 0 gives an empty list.
        int recordSize = getStorageNumberAndNewestIndex(user).getStorageNumber();
        for (int i = 0; i < recordSize; i++) {
            records.add(getStorageDataRecord(i, user));
        }
        return records;
    }

    /**
     * Notify meter to wake up.
     */
    public void wakeUpMeter() {
        mConnection.sendAndReceive(MeterCmdService.createTx22Cmd(PCLinkLibraryEnum.CmdType.WakeUpMeter));
    }

    /**
     * Notify meter to disable force BP interface always on.
     * 
     * @return If disable operation is success return true else return false;
     */
    public boolean disableBPAlwaysOn() {
        int[] rx31Cmds;
        rx31Cmds = mConnection.sendAndReceive(MeterCmdService.createBPAlwaysOnCmd());
        return MeterCmdService.parseRx31Cmds(rx31Cmds);
    }

    /**
     * Query the meter serial number.
     */
    public SerialNumberRecord getSerialNumberRecord() {
        return MeterCmdService.parseRx27CmdAndRx28Cmd(
                mConnection.sendAndReceive(MeterCmdService.createTx27Cmd()),
                mConnection.sendAndReceive(MeterCmdService.createTx28Cmd()));
    }

    /**
     * Get meter mask version with firmware version and meter date info
     */
    public MaskOrFirmwareVersionWithDateRecord getMaskOrFirmwareVersion() {
        return MeterCmdService.parseRx29Cmd(mConnection.sendAndReceive(MeterCmdService
                .createTx29Cmd()));
    }

    /**
     * Send the Tx50 command with the given status; no response is read.
     * 
     * @param status
     *            The status value of the command.
     */
    public void turnOffMeterOrBluetooth(int status) {
        // Uses send, not sendAndReceive, so no reply is awaited.
        mConnection.send(MeterCmdService.createTx50Cmd(status));
    }

    /**
     * Get device model from the meter.
     * 
     * @return The DeviceModelRecord, or null if the query failed.
     */
    public DeviceModelRecord getDeviceModel() {
        // Any exception from the exchange or from parsing becomes null.
        int[] rx24Cmd = null;
        DeviceModelRecord record = null;
        try {
            rx24Cmd = mConnection.sendAndReceive(MeterCmdService.createTx24Cmd());
            record = MeterCmdService.parseRx24Cmd(rx24Cmd);
        } catch (Exception e) {
            record = null;
        }
        return record;
    }

    /**
     * 
     * @return If operation successful return battery status from Rx46 cmd.
     *         If operation failed return 0;
     */
    public int getBatteryStatus() {
        int[] rx46Cmd = mConnection.sendAndReceive(MeterCmdService.createTx46Cmd());
        if (MeterCmdService.parseRx46Cmds(rx46Cmd)) {
            // A failed parse also returns 0, so a real status of 0 cannot be told apart from a
            // failure.
            return rx46Cmd[2];
        } else {
            return 0;
        }
    }

    // maps each MeterUsers ordinal to the case checked below
    public static int[] userTypeOrdinals = null;

    /**
     * Throws MethodCanNotBeInvokedException when this meter's MeterUsers does not allow user.
     * MeterUsers ordinals 0 to 3 map to cases 1 to 4. A higher ordinal makes the lookup throw
     * ArrayIndexOutOfBoundsException.
     */
    public void checkUserType(PCLinkLibraryEnum.User user) {
        boolean supportUserType = false;
        // Built once and shared by all meters. Every thread that builds it produces the same
        // table.
        if (userTypeOrdinals == null) {
            PCLinkLibraryEnum.MeterUsers.values();
            userTypeOrdinals = new int[] {1, 2, 3, 4};
        }
        switch (userTypeOrdinals[meterUsers.ordinal()]) {
        // Cases 1 and 2 allow only CurrentUser or User1.
        case 1:
        case 2:
            if (user.equals(PCLinkLibraryEnum.User.CurrentUser)
                    || user.equals(PCLinkLibraryEnum.User.User1)) {
                supportUserType = true;
            }
            break;
        // Case 3 also allows User2.
        case 3:
            if (user.equals(PCLinkLibraryEnum.User.CurrentUser)
                    || user.equals(PCLinkLibraryEnum.User.User1)
                    || user.equals(PCLinkLibraryEnum.User.User2)) {
                supportUserType = true;
            }
            break;
        case 4:
            // Case 4 allows every user except AllUser.
            if (!user.equals(PCLinkLibraryEnum.User.AllUser)) {
                supportUserType = true;
            }
            break;
        }
        if (!supportUserType) {
            throw new MethodCanNotBeInvokedException("Meter is not support the function");
        }
    }

}
