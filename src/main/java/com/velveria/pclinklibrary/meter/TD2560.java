/*
 * Specializes GeneralWeightScaleMeter for a TD2560, whose stored records come back in a longer
 * reply format. The profile and clear commands are inherited unchanged.
 */
package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

public class TD2560 extends GeneralWeightScaleMeter {

    public TD2560(AbstractConnection connection, PCLinkLibraryEnum.MeterUsers meterUsersCount) {
        super(connection, meterUsersCount);
    }

    public TD2560(AbstractConnection connection, PCLinkLibraryEnum.MeterUsers meterUsersCount,
                  int txOneByteDelayInMillis, int txCommandDelayInMillis, int rxTimeoutInMillis, int repeatSendCommandTimes) {
        super(connection, meterUsersCount, txOneByteDelayInMillis, txCommandDelayInMillis, rxTimeoutInMillis, repeatSendCommandTimes);
    }

    @Override
    public AbstractRecord getStorageDataRecord(int index, PCLinkLibraryEnum.User user)
    {
        //check the user specified is one of the users who used this meter
        checkUserType(user);

        int rx77CmdLength = 40;
        // Replaces the inherited Tx71 exchange of 34 values with Tx77, reading exactly 40 values.
        int[] rx77Cmd = mConnection.sendAndReceive(MeterCmdService.createTx77Cmd(index), rx77CmdLength);

        return MeterCmdService.parseRx77CmdToWeightScaleRec(rx77Cmd);
    }
}
