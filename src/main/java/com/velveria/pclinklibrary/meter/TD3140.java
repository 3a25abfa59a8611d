/*
 * Reads blood-pressure records for a TD3140 as a Tx25/Tx26 reply pair, and reads or writes its
 * ABPM configuration. Each configuration operation is a single exchange whose reply parser decides
 * success. The write type passed in selects which configuration is addressed.
 */
package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.meter.record.ABPMConfig;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

public class TD3140 extends AbstractMeter {

    public TD3140(AbstractConnection connection,
                  PCLinkLibraryEnum.MeterUsers meterUsersCount) {
        super(connection, meterUsersCount);
    }

    public TD3140(AbstractConnection connection, PCLinkLibraryEnum.MeterUsers meterUsersCount,
                  int txOneByteDelayInMillis, int txCommandDelayInMillis, int rxTimeoutInMillis, int repeatSendCommandTimes) {
        super(connection, meterUsersCount, txOneByteDelayInMillis, txCommandDelayInMillis, rxTimeoutInMillis, repeatSendCommandTimes);
    }

    @Override
    public AbstractRecord getStorageDataRecord(int index, PCLinkLibraryEnum.User user) {
        //check the user specified is one of the users who used this meter
        checkUserType(user);

        int[] rx25Cmd = mConnection.sendAndReceive(MeterCmdService.createTx25Cmd(index, user));

        int[] rx26Cmd = mConnection.sendAndReceive(MeterCmdService.createTx26Cmd(index, user));

        return MeterCmdService.parseRx25CmdAndRx26CmdToBloodPressureRecFor3140(
                                user, rx25Cmd, rx26Cmd);
    }

    /**
     * Returns null when parseRx2aCmd rejects the reply; otherwise reply values 2 to 4 become the
     * three configuration values.
     */
    public ABPMConfig readABPMConfig(PCLinkLibraryEnum.ABPMWriteType abpmWriteType)
    {
        int[] rx2aCmd = mConnection.sendAndReceive(MeterCmdService.createTx2aCmd(abpmWriteType));
        ABPMConfig config = null;
        if ( MeterCmdService.parseRx2aCmd(rx2aCmd) ) {
            // The write type is copied into the config, so that value can later be passed back to
            // writeABPMConfig.
            config = new ABPMConfig(rx2aCmd[2], rx2aCmd[3], rx2aCmd[4], abpmWriteType);
        }
        return config;
    }

    public boolean writeABPMConfig(int byte1, int byte2, int byte3, PCLinkLibraryEnum.ABPMWriteType abpmWriteType)
    {
        // Returns parseRx3aCmd's verdict on the reply; no configuration object is built.
        int[] rx3aCmd = mConnection.sendAndReceive(MeterCmdService.createTx3aCmd(byte1, byte2, byte3, abpmWriteType));
        return MeterCmdService.parseRx3aCmd(rx3aCmd);
    }


}
