package com.velveria.pclinklibrary.interfaces;

/**
 * Receiver of a measurement started with AbstractConnection.startMeasurement. The library keeps
 * it on the connection (mMeasurementListener) and calls nothing on it itself.
 */
public interface MeasurementListener {
}
