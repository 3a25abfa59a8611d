/*
 * Reads blood-pressure records for a TD3128 as a Tx25/Tx26 reply pair for one index and user,
 * parsed together by a TD3128-specific parser. Both requests go out back to back after the user is
 * validated.
 */
package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

public class TD3128 extends AbstractMeter {

    public TD3128(AbstractConnection connection,
                  PCLinkLibraryEnum.MeterUsers meterUsersCount)
    {
        super(connection, meterUsersCount);
    }

    public TD3128(AbstractConnection connection, PCLinkLibraryEnum.MeterUsers meterUsersCount,
                  int txOneByteDelayInMillis, int txCommandDelayInMillis, int rxTimeoutInMillis, int repeatSendCommandTimes) {
        super(connection, meterUsersCount, txOneByteDelayInMillis, txCommandDelayInMillis, rxTimeoutInMillis, repeatSendCommandTimes);
    }

    @Override
    public AbstractRecord getStorageDataRecord(int index, PCLinkLibraryEnum.User user)
    {
        //check the user specified is one of the users who used this meter
        checkUserType(user);

        // Both requests carry the same index and user, so the two replies describe the same stored
        // record.
        int[] rx25Cmd = mConnection.sendAndReceive(MeterCmdService.createTx25Cmd(index, user));

        int[] rx26Cmd = mConnection.sendAndReceive(MeterCmdService.createTx26Cmd(index, user));

        return MeterCmdService.parseRx25CmdAndRx26CmdToBloodPressureRecFor3128(
                                user, rx25Cmd, rx26Cmd);
    }

}
