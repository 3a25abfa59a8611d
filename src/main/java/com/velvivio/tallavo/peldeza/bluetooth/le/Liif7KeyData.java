/*
 * Holds one time in epoch milliseconds and one flag per chamber.
 */
package com.velvivio.tallavo.peldeza.bluetooth.le;

import java.io.Serializable;

public class Liif7KeyData implements Serializable {
    public boolean[] chamberStatus; // one flag per chamber

    public long timeMilliSec; // in Unix epoch

    private static final long serialVersionUID = 0L;

    /**
     * All flags start false, and the count fixes the array length.
     */
    public Liif7KeyData(int chambersAvailable) {
        chamberStatus = new boolean[chambersAvailable];
    }
}
