/*
 * Meter built on AbstractMeter that reads SpO2 device status, stored SpO2 records and firmware
 * version, and can switch off the meter. Each command is built and parsed by MeterCmdService.
 * Storage requests pass the user to checkUserType before anything is sent. A record is read with a
 * 25 then a 26 exchange, and a separate probe sends only the 25 command.
 */
package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.MaskOrFirmwareVersionWithDateRecord;
import com.velveria.pclinklibrary.meter.record.SpO2DeviceStatusRecord;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

public class TD8201 extends AbstractMeter {

    public TD8201(AbstractConnection abstractConnection, PCLinkLibraryEnum.MeterUsers meterUsers) {
        super(abstractConnection, meterUsers);
    }

    public TD8201(AbstractConnection abstractConnection, PCLinkLibraryEnum.MeterUsers meterUsers, int txOneByteDelayInMillis, int txCommandDelayInMillis, int rxTimeoutInMillis, int retryTimes) {
        super(abstractConnection, meterUsers, txOneByteDelayInMillis, txCommandDelayInMillis, rxTimeoutInMillis, retryTimes);
    }

    @Override
    public boolean canGetStorageDataRecordOldFirmware(int storageNumber, PCLinkLibraryEnum.User user) {
        // user goes to checkUserType before any command is sent.
        checkUserType(user);
        // Probes with the 25 command alone: the result is true when sendAndReceiveWithoutException
        // returns a non-null reply, and no 26 exchange follows.
        return mConnection.sendAndReceiveWithoutException(MeterCmdService.createTx25Cmd(storageNumber, user)) != null;
    }

    public SpO2DeviceStatusRecord getSpO2DeviceStatusRecord(){
        return MeterCmdService.parseRx21Cmd(mConnection.sendAndReceive(MeterCmdService.createTx21Cmd()));
    }

    @Override
    public AbstractRecord getStorageDataRecord(int storageNumber, PCLinkLibraryEnum.User user) {
        checkUserType(user);
        // Arguments are evaluated left to right, so the 25 exchange finishes before the 26 command
        // goes out for the same storage number and user.
        return MeterCmdService.parseRx25CmdAndRx26CmdToSpO2Rec(user, mConnection.sendAndReceive(MeterCmdService.createTx25Cmd(storageNumber, user)), mConnection.sendAndReceive(MeterCmdService.createTx26Cmd(storageNumber, user)));
    }

    @Override
    public void turnOffMeterOrBluetooth(int reason) {
        // send is used instead of sendAndReceive, so no reply is awaited.
        mConnection.send(MeterCmdService.createTx50Cmd());
    }

    @Override
    public MaskOrFirmwareVersionWithDateRecord getMaskOrFirmwareVersion() {
        return MeterCmdService.parseRx29Cmd(mConnection.sendAndReceive(MeterCmdService.createSpO2MeterTx29Cmd()));
    }
}
