/*
 * Reads weight-scale records by index, sets a user profile and clears stored records, each through
 * one exchange built and parsed by MeterCmdService. Replies are read with a fixed expected length
 * for the record and profile commands.
 */
package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

public class GeneralWeightScaleMeter extends AbstractMeter {

    public GeneralWeightScaleMeter(AbstractConnection connection, PCLinkLibraryEnum.MeterUsers meterUsersCount) {
        super(connection, meterUsersCount);
    }

    public GeneralWeightScaleMeter(AbstractConnection connection, PCLinkLibraryEnum.MeterUsers meterUsersCount,
                                   int txOneByteDelayInMillis, int txCommandDelayInMillis, int rxTimeoutInMillis, int repeatSendCommandTimes) {
        super(connection, meterUsersCount, txOneByteDelayInMillis, txCommandDelayInMillis, rxTimeoutInMillis, repeatSendCommandTimes);
    }


    @Override
    public AbstractRecord getStorageDataRecord(int index, PCLinkLibraryEnum.User user)
    {
        //check the user specified is one of the users who used this meter
        checkUserType(user);

        int rx71CmdLength = 34;
        // Reads exactly 34 values for the Tx71 reply before handing them to the parser.
        int[] rx71Cmd = mConnection.sendAndReceive(MeterCmdService.createTx71Cmd(index), rx71CmdLength);

        return MeterCmdService.parseRx71CmdToWeightScaleRec(rx71Cmd);
    }


    /**
     * Uses the connection argument rather than mConnection. It returns the raw 12-value reply only
     * when parseRx72Cmd accepts it, and null otherwise.
     */
    public int[] SetWeightScaleUserProfile(AbstractConnection connection, int UserLabel, PCLinkLibraryEnum.GenderType Sex, int Age, int Height, int BodyType) {
        int rx72CmdLength = 12;
        int[] rx72Cmd = connection.sendAndReceive(MeterCmdService.createTx72Cmd(UserLabel, Sex, Age, Height, BodyType), rx72CmdLength);
        if ( MeterCmdService.parseRx72Cmd(rx72Cmd) ) {
            return rx72Cmd;
        }
        else {
            return null;
        }
    }

    @Override
    public boolean clearMeasureRecords(PCLinkLibraryEnum.User user)
    {
        // The user argument is not sent; createTx52Cmd takes no parameters.
        int[] rx52Cmd = mConnection.sendAndReceive(MeterCmdService.createTx52Cmd());

        return MeterCmdService.parseRx52Cmd(rx52Cmd);
    }
}
