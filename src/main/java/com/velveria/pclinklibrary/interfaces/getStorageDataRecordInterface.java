package com.velveria.pclinklibrary.interfaces;

import com.velveria.pclinklibrary.meter.record.AbstractRecord;

/**
 * Completion callback of a meter that delivers its stored record asynchronously
 * (GeneralKNVWeightScaleMeter). The record is null when reading ended without one.
 */
public interface getStorageDataRecordInterface {
	void onFinish(AbstractRecord record);
}
