package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.User;

import java.util.Date;
import java.util.List;

/**
 * Uric acid record of a multi-function glucose meter (strip type UA). Arguments are in the order the
 * parsers pass them: value, then code number, marker type and ambient value. The code gives no
 * measuring range for this strip, so only the 65535 no-value mark is classified (Invalid) and
 * every other value is Normal.
 */
public class UARecord extends AbstractRecordForBGExtra {

	public UARecord(List<int[]> rawRxCmdList, Date measureTime, User user, boolean transmitted,
			int value, int codeNo, BloodGlucoseType type, int ambientValue) {
		super(rawRxCmdList, measureTime, user, transmitted, value, codeNo, type,
				BloodGlucoseType.UA, ambientValue, 0, 65534);
	}
}
