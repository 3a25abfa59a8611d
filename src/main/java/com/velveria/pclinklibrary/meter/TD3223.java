/*
 * Reads stored records for a TD3223 as a Tx25/Tx26 reply pair whose parser returns either a
 * glucose or a blood-pressure record. It also asks how many records are stored and which is
 * newest, in a single Tx2B exchange. Callers can use that count to choose indexes for
 * getStorageDataRecord.
 */
package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.StorageNumberAndNewestIndexRecord;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

public class TD3223 extends AbstractMeter {

    public TD3223(AbstractConnection connection, PCLinkLibraryEnum.MeterUsers meterUsersCount) {
        super(connection, meterUsersCount);
    }

    public TD3223(AbstractConnection connection, PCLinkLibraryEnum.MeterUsers meterUsersCount,
                  int txOneByteDelayInMillis, int txCommandDelayInMillis,
                  int rxTimeoutInMillis, int repeatSendCommandTimes)
    {
        super(connection, meterUsersCount, txOneByteDelayInMillis,
                txCommandDelayInMillis, rxTimeoutInMillis, repeatSendCommandTimes);
    }

    @Override
    public AbstractRecord getStorageDataRecord(int index, PCLinkLibraryEnum.User user)
    {
        //check the user specified is one of the users who used this meter
        checkUserType(user);

        int[] rx25Cmd = mConnection.sendAndReceive(MeterCmdService.createTx25Cmd(index, user));

        int[] rx26Cmd = mConnection.sendAndReceive(MeterCmdService.createTx26Cmd(index, user));

        // The parser decides from the replies whether a glucose or a blood-pressure record is
        // returned; the caller receives AbstractRecord either way.
        return MeterCmdService.parseRx25CmdAndRx26CmdToBloodGlucoseRecOrBloodPressureRecFor3223(
                                user, rx25Cmd, rx26Cmd);
    }

    @Override
    public StorageNumberAndNewestIndexRecord getStorageNumberAndNewestIndex(
                                                                      PCLinkLibraryEnum.User user)
    {
        // The user is not passed to checkUserType here, unlike getStorageDataRecord.
        int[] rx2BCmd = mConnection.sendAndReceive(MeterCmdService.createTx2BCmd(user));

        // The same user goes to the parser along with the reply, and false is passed as is.
        return MeterCmdService.parseRx2BCmd(user, rx2BCmd, false);
    }


}
