/*
 * Reads temperature records for a TD1035 by sending Tx25 and then Tx26 for the same index and user
 * and parsing both replies together. It can also parse replies obtained elsewhere, set the unit,
 * and start or stop burst mode. The burst commands are sent without waiting for a reply.
 */
package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

public class TD1035 extends AbstractMeter {

    public TD1035(AbstractConnection connection, PCLinkLibraryEnum.MeterUsers meterUsersCount) {
        super(connection, meterUsersCount);
    }

    public TD1035(AbstractConnection connection, PCLinkLibraryEnum.MeterUsers meterUsersCount,
                  int txOneByteDelayInMillis, int txCommandDelayInMillis, int rxTimeoutInMillis, int repeatSendCommandTimes) {
        super(connection, meterUsersCount, txOneByteDelayInMillis, txCommandDelayInMillis, rxTimeoutInMillis, repeatSendCommandTimes);
    }

    @Override
    public AbstractRecord getStorageDataRecord(int index, PCLinkLibraryEnum.User user)
    {
        //check the user specified is one of the users who used this meter
        checkUserType(user);

        int[] rx25Cmd = mConnection.sendAndReceive(MeterCmdService.createTx25Cmd(index, user));

        // Tx26 follows Tx25 at once, with no pause like the one in GeneralSpO2Meter.
        int[] rx26Cmd = mConnection.sendAndReceive(MeterCmdService.createTx26Cmd(index, user));

        return MeterCmdService.parseRx25CmdAndRx26CmdToTemperatureRecFor1035(user, rx25Cmd, rx26Cmd);
    }

    /**
     * Parses a Tx25/Tx26 reply pair obtained outside this class, always as CurrentUser, without
     * sending anything.
     */
    public AbstractRecord convertCmdsToRecord(int[] rx25Cmd, int[] rx26Cmd) {
        return MeterCmdService.parseRx25CmdAndRx26CmdToTemperatureRecFor1035(PCLinkLibraryEnum.User.CurrentUser, rx25Cmd, rx26Cmd);
    }

    public boolean setMeterUnit(int unit)
    {
        // The reply to the Tx74 request is checked by parseRx74Cmds, and its result is returned as
        // success or failure.
        int[] rx75Cmd = mConnection.sendAndReceive(MeterCmdService.createTx74Cmd(unit));

        return MeterCmdService.parseRx74Cmds(rx75Cmd);
    }

    public void startBurstMode() {
        mConnection.send(MeterCmdService.startBurstModeCmd(PCLinkLibraryEnum.User.CurrentUser));
    }

    public void stopBurstMode() {
        mConnection.send(MeterCmdService.stopBurstModeCmd(PCLinkLibraryEnum.User.CurrentUser));
    }

}
