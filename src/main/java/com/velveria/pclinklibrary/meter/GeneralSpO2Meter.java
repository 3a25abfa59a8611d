/*
 * Reads an SpO2 meter with request/reply commands built and parsed by MeterCmdService. A stored
 * record and the serial number each need two exchanges with a one-second pause between them, and
 * the two replies are parsed together. Firmware version and device status each take a single
 * exchange, and turning off only sends.
 */
package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.MaskOrFirmwareVersionWithDateRecord;
import com.velveria.pclinklibrary.meter.record.SerialNumberRecord;
import com.velveria.pclinklibrary.meter.record.SpO2DeviceStatusRecord;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

public class GeneralSpO2Meter extends AbstractMeter {

    public GeneralSpO2Meter(AbstractConnection connection, PCLinkLibraryEnum.MeterUsers meterUsersCount) {
        super(connection, meterUsersCount);
    }

    public GeneralSpO2Meter(AbstractConnection connection, PCLinkLibraryEnum.MeterUsers meterUsersCount,
                            int txOneByteDelayInMillis, int txCommandDelayInMillis, int rxTimeoutInMillis, int repeatSendCommandTimes) {
        super(connection, meterUsersCount, txOneByteDelayInMillis, txCommandDelayInMillis, rxTimeoutInMillis, repeatSendCommandTimes);
    }

    @Override
    public AbstractRecord getStorageDataRecord(int index, PCLinkLibraryEnum.User user) {
        // The index and user are sent as given; unlike the other meters, checkUserType is not
        // called here.
        int[] rx25Cmd = mConnection.sendAndReceive(MeterCmdService.createTx25Cmd(index, user));

        // Waits one second before the second request; an InterruptedException is swallowed and
        // only shortens the wait.
        try { Thread.sleep(1000); } catch (InterruptedException e) { }

        int[] rx26Cmd = mConnection.sendAndReceive(MeterCmdService.createTx26Cmd(index, user));

        return MeterCmdService.parseRx25CmdAndRx26CmdToSpO2Rec(user, rx25Cmd, rx26Cmd);
    }

    @Override
    public SerialNumberRecord getSerialNumberRecord()
    {
        int[] rx27Cmd = mConnection.sendAndReceive(MeterCmdService.createTx27Cmd());

        try { Thread.sleep(1000); } catch (InterruptedException e) { }

        int[] rx28Cmd = mConnection.sendAndReceive(MeterCmdService.createTx28Cmd());

        return MeterCmdService.parseRx27CmdAndRx28Cmd(rx27Cmd, rx28Cmd);
    }

    @Override
    public MaskOrFirmwareVersionWithDateRecord getMaskOrFirmwareVersion()
    {
        // Builds the request with the SpO2-specific Tx29 builder, but parses the reply with the
        // shared parseRx29Cmd.
        return MeterCmdService.parseRx29Cmd(
                mConnection.sendAndReceive(MeterCmdService.createSpO2MeterTx29Cmd()));
    }

    public SpO2DeviceStatusRecord getSpO2DeviceStatusRecord() {
        return MeterCmdService.parseRx21Cmd(
                mConnection.sendAndReceive(MeterCmdService.createTx21Cmd()));
    }

    @Override
    public void turnOffMeterOrBluetooth(int turnOffInSeconds) {
        // createTx50Cmd takes no arguments, so turnOffInSeconds never reaches the meter, and send
        // does not wait for a reply.
        mConnection.send(MeterCmdService.createTx50Cmd());
    }
}
