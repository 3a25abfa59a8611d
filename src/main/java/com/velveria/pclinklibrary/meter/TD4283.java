package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

/**
 * Behaves as GeneralBgmMeter, apart from the added BA command.
 */
public class TD4283 extends GeneralBgmMeter {

    public TD4283(AbstractConnection  abstractConnection, PCLinkLibraryEnum.MeterUsers muser){
        super(abstractConnection, muser);
    }

    public TD4283(AbstractConnection  abstractConnection, PCLinkLibraryEnum.MeterUsers muser, int cmdTimeout, int retryCount, int intervalTime, int maxStorageNumber){
        super(abstractConnection, muser, cmdTimeout, retryCount, intervalTime, maxStorageNumber);
    }

    public void sendBACommand() {
        // The reply is awaited and then ignored.
        mConnection.sendAndReceive(MeterCmdService.createTxBACmd());
    }
}
