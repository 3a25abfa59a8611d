/*
 * Blood glucose meter that inherits all protocol handling from GeneralBgmMeter and only adds the
 * BA command.
 */
package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

public class TD4283 extends GeneralBgmMeter {

    public TD4283(AbstractConnection  abstractConnection, PCLinkLibraryEnum.MeterUsers meterUsers){
        super(abstractConnection, meterUsers);
    }

    public TD4283(AbstractConnection  abstractConnection, PCLinkLibraryEnum.MeterUsers meterUsers, int txOneByteDelayInMillis, int txCommandDelayInMillis, int rxTimeoutInMillis, int retryTimes){
        super(abstractConnection, meterUsers, txOneByteDelayInMillis, txCommandDelayInMillis, rxTimeoutInMillis, retryTimes);
    }

    /**
     * Waits for the reply through sendAndReceive, then discards it.
     */
    public void sendBACommand() {
        mConnection.sendAndReceive(MeterCmdService.createTxBACmd());
    }
}
