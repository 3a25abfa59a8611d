/*
 * Meter built directly on AbstractMeter, with commands for SpO2 device status, stored SpO2
 * records, power-off and firmware version. MeterCmdService builds each command and parses each
 * reply. A stored record takes two request-reply exchanges, 25 then 26, for the same storage
 * number and user.
 */
package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.MaskOrFirmwareVersionWithDateRecord;
import com.velveria.pclinklibrary.meter.record.SpO2DeviceStatusRecord;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

public class TD8002 extends AbstractMeter {
    public TD8002(AbstractConnection abstractConnection, PCLinkLibraryEnum.MeterUsers meterUsers) {
        super(abstractConnection, meterUsers);
    }

    public TD8002(AbstractConnection abstractConnection, PCLinkLibraryEnum.MeterUsers meterUsers, int txOneByteDelayInMillis, int txCommandDelayInMillis, int rxTimeoutInMillis, int retryTimes) {
        super(abstractConnection, meterUsers, txOneByteDelayInMillis, txCommandDelayInMillis, rxTimeoutInMillis, retryTimes);
    }

    public SpO2DeviceStatusRecord getSpO2DeviceStatusRecord(){
        return MeterCmdService.parseRx21Cmd(mConnection.sendAndReceive(MeterCmdService.createTx21Cmd()));
    }

    @Override
    public AbstractRecord getStorageDataRecord(int storageNumber, PCLinkLibraryEnum.User user) {
        // Java evaluates arguments left to right, so the 25 exchange finishes before the 26
        // command is sent. Both replies then go to a single parser.
        return MeterCmdService.parseRx25CmdAndRx26CmdToSpO2Rec(user, mConnection.sendAndReceive(MeterCmdService.createTx25Cmd(storageNumber, user)), mConnection.sendAndReceive(MeterCmdService.createTx26Cmd(storageNumber, user)));
    }

    @Override
    public void turnOffMeterOrBluetooth(int reason) {
        // Uses send rather than sendAndReceive, so no reply is awaited, and reason does not change
        // the command.
        mConnection.send(MeterCmdService.createTx50Cmd());
    }

    @Override
    public MaskOrFirmwareVersionWithDateRecord getMaskOrFirmwareVersion() {
        // Uses the SpO2 variant of the 29 command builder.
        return MeterCmdService.parseRx29Cmd(mConnection.sendAndReceive(MeterCmdService.createSpO2MeterTx29Cmd()));
    }
}
