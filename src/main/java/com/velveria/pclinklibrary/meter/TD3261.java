/*
 * Reads glucose or blood-pressure records and the storage count for a TD3261, and switches its
 * blood-pressure unit. The unit change is a read-modify-write. The current settings are read with
 * Tx21, one bit is changed, and the whole settings block is written back with Tx31, so the other
 * settings are kept.
 */
package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.StorageNumberAndNewestIndexRecord;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

public class TD3261 extends AbstractMeter {

    public TD3261(AbstractConnection connection,
                  PCLinkLibraryEnum.MeterUsers meterUsersCount)
    {
        super(connection, meterUsersCount);
    }

    public TD3261(AbstractConnection connection, PCLinkLibraryEnum.MeterUsers meterUsersCount,
                  int txOneByteDelayInMillis, int txCommandDelayInMillis, int rxTimeoutInMillis, int repeatSendCommandTimes) {
        super(connection, meterUsersCount, txOneByteDelayInMillis, txCommandDelayInMillis, rxTimeoutInMillis, repeatSendCommandTimes);
    }

    @Override
    public AbstractRecord getStorageDataRecord(int index, PCLinkLibraryEnum.User user)
    {
        //check the user specified is one of the users who used this meter
        checkUserType(user);

        int[] rx25Cmd = mConnection.sendAndReceive(MeterCmdService.createTx25Cmd(index, user));

        int[] rx26Cmd = mConnection.sendAndReceive(MeterCmdService.createTx26Cmd(index, user));

        // Passes true as the extra parser argument, unlike TD3258.
        return MeterCmdService.parseRx25CmdAndRx26CmdToBloodGlucoseRecOrBloodPressureRec(
                user, rx25Cmd, rx26Cmd, true);
    }

    @Override
    public StorageNumberAndNewestIndexRecord getStorageNumberAndNewestIndex(
                                                                      PCLinkLibraryEnum.User user)
    {
        int[] rx2BCmd = mConnection.sendAndReceive(MeterCmdService.createTx2BCmd(user));

        return MeterCmdService.parseRx2BCmd(user, rx2BCmd, false);
    }

    @Override
    public boolean setBPUnit(boolean isKPa)
    {
        // Reads the current settings first, because Tx31 is built from the full reply rather than
        // from the unit alone.
        int[] tx21Cmds = MeterCmdService.createTx21Cmds();
        int[] rx21Cmds = mConnection.sendAndReceive(tx21Cmds);

        // If parseRx21Cmds rejects the reply, nothing is written and false is returned.
        if( MeterCmdService.parseRx21Cmds(rx21Cmds) )
        {
            // bit 2 of the third byte selects the unit
            if ( isKPa )
            {
                // Setting the bit keeps the others: 0x13 | 0x04 = 0x17.
                rx21Cmds[2] |= 0x04;
            }
            else
            {
                // 0xfb clears only bit 2: 0x17 & 0xfb = 0x13.
                rx21Cmds[2] &= 0xfb;
            }

            int[] tx31Cmds = MeterCmdService.createTx31Cmd(rx21Cmds);
            int[] rx31Cmds = mConnection.sendAndReceive(tx31Cmds);

            // The result reflects the meter's reply to the write, checked by parseRx31Cmds.
            return MeterCmdService.parseRx31Cmds(rx31Cmds);
        }

        return false;
    }
}
