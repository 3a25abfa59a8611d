/*
 * Reads glucose or blood-pressure records for a TD3258 as a Tx25/Tx26 reply pair, and reads its
 * device model with a ProjectCode Tx22 request. A wrong-command failure while reading the model is
 * reported as null instead of an exception.
 */
package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.exceptions.MeterCmdWrongException;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.DeviceModelRecord;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

public class TD3258 extends AbstractMeter {

    public TD3258(AbstractConnection connection, PCLinkLibraryEnum.MeterUsers meterUsersCount) {
        super(connection, meterUsersCount);
    }

    public TD3258(AbstractConnection connection, PCLinkLibraryEnum.MeterUsers meterUsersCount,
                  int txOneByteDelayInMillis, int txCommandDelayInMillis, int rxTimeoutInMillis, int repeatSendCommandTimes) {
        super(connection, meterUsersCount, txOneByteDelayInMillis, txCommandDelayInMillis, rxTimeoutInMillis, repeatSendCommandTimes);
    }

    @Override
    public AbstractRecord getStorageDataRecord(int index, PCLinkLibraryEnum.User user)
    {
        //check the user specified is one of the users who used this meter
        checkUserType(user);

        int[] rx25Cmd = mConnection.sendAndReceive(MeterCmdService.createTx25Cmd(index, user));
        // Uses the shared glucose/blood-pressure parser without the extra flag that TD3261 passes.
        int[] rx26Cmd = mConnection.sendAndReceive(MeterCmdService.createTx26Cmd(index, user));

        return MeterCmdService.parseRx25CmdAndRx26CmdToBloodGlucoseRecOrBloodPressureRec(
                user, rx25Cmd, rx26Cmd);
    }

    @Override
    public DeviceModelRecord getDeviceModel()
    {
        // If building, sending or parsing throws MeterCmdWrongException, the method returns null;
        // other exceptions still reach the caller.
        try {
            int[] rx22Cmd = mConnection.sendAndReceive(MeterCmdService.createTx22Cmd(PCLinkLibraryEnum.CmdType.ProjectCode));
            return MeterCmdService.parseRx22Cmd(rx22Cmd);
        } catch (MeterCmdWrongException e) {
            return null;
        }
    }

}
