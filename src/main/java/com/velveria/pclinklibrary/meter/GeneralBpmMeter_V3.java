/*
 * Meter variant whose stored records are read as blood pressure records through the _V3 parser.
 * Its constructors pass through to AbstractMeter, the longer one also setting timing and retry
 * values on the shared connection. getStorageDataRecord is the per-index read behind
 * getAllStorageDataRecord.
 */
package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

public class GeneralBpmMeter_V3 extends AbstractMeter {
    public GeneralBpmMeter_V3(AbstractConnection connection, PCLinkLibraryEnum.MeterUsers meterUsers) {
        super(connection, meterUsers);
    }

    public GeneralBpmMeter_V3(AbstractConnection connection, PCLinkLibraryEnum.MeterUsers meterUsers,
            int txOneByteDelayInMillis, int txCommandDelayInMillis, int rxTimeoutInMillis,
            int retryTimes) {
        super(connection, meterUsers, txOneByteDelayInMillis, txCommandDelayInMillis,
                rxTimeoutInMillis, retryTimes);
    }

    /**
     * The exchange matches GeneralBpmMeter's: a user check that can throw, then Tx25 and Tx26 for
     * the same index and user. Only the parser that turns the two replies into a record differs.
     */
    @Override
    public AbstractRecord getStorageDataRecord(int index, PCLinkLibraryEnum.User user) {
        checkUserType(user);
        int[] rx25Cmd = mConnection.sendAndReceive(MeterCmdService.createTx25Cmd(index, user));
        int[] rx26Cmd = mConnection.sendAndReceive(MeterCmdService.createTx26Cmd(index, user));
        return MeterCmdService.parseRx25CmdAndRx26CmdToBloodPressureRec_V3(user, rx25Cmd, rx26Cmd);
    }
}
