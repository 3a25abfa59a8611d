/*
 * Meter variant whose stored records are read as blood pressure records. Its constructors pass
 * through to AbstractMeter, the longer one also setting timing and retry values on the shared
 * connection. getStorageDataRecord is the per-index read behind getAllStorageDataRecord.
 */
package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

public class GeneralBpmMeter extends AbstractMeter {
    public GeneralBpmMeter(AbstractConnection connection, PCLinkLibraryEnum.MeterUsers meterUsers) {
        super(connection, meterUsers);
    }

    public GeneralBpmMeter(AbstractConnection connection, PCLinkLibraryEnum.MeterUsers meterUsers,
            int txOneByteDelayInMillis, int txCommandDelayInMillis, int rxTimeoutInMillis,
            int retryTimes) {
        super(connection, meterUsers, txOneByteDelayInMillis, txCommandDelayInMillis,
                rxTimeoutInMillis, retryTimes);
    }

    /**
     * An unsupported user makes checkUserType throw before any command goes out. Otherwise Tx25 is
     * sent, then Tx26 for the same index and user, and both replies feed one blood pressure
     * record.
     */
    @Override
    public AbstractRecord getStorageDataRecord(int index, PCLinkLibraryEnum.User user) {
        checkUserType(user);
        int[] rx25Cmd = mConnection.sendAndReceive(MeterCmdService.createTx25Cmd(index, user));
        int[] rx26Cmd = mConnection.sendAndReceive(MeterCmdService.createTx26Cmd(index, user));
        return MeterCmdService.parseRx25CmdAndRx26CmdToBloodPressureRec(user, rx25Cmd, rx26Cmd);
    }
}
