/*
 * Blood glucose meter driven over a connection. It reuses GeneralBgmMeter except for how the
 * stored-record count is fetched, and adds a BA command.
 */
package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.meter.record.StorageNumberAndNewestIndexRecord;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

public class TD4255 extends GeneralBgmMeter {
    //BGM
    public TD4255(AbstractConnection  abstractConnection, PCLinkLibraryEnum.MeterUsers meterUsers){
        super(abstractConnection, meterUsers);
    }

    public TD4255(AbstractConnection  abstractConnection, PCLinkLibraryEnum.MeterUsers meterUsers, int txOneByteDelayInMillis, int txCommandDelayInMillis, int rxTimeoutInMillis, int retryTimes){
        super(abstractConnection, meterUsers, txOneByteDelayInMillis, txCommandDelayInMillis, rxTimeoutInMillis, retryTimes);
    }

    @Override
    public StorageNumberAndNewestIndexRecord getStorageNumberAndNewestIndex(PCLinkLibraryEnum.User user) {
        // Sends the 2B command for this user and parses the reply with the flag set to true.
        return MeterCmdService.parseRx2BCmd(user, mConnection.sendAndReceive(MeterCmdService.createTx2BCmd(user)), true);
    }

    /**
     * The reply is received but dropped, so nothing from it reaches the caller.
     */
    public void sendBACommand() {
        mConnection.sendAndReceive(MeterCmdService.createTxBACmd());
    }
}
