/*
 * Decodes a meter memory image handed over as one int array, instead of talking to a meter over a
 * connection. The constructor parses the header bytes (clock, value pairs, codes, serial and
 * 16-bit counters) into fields and keeps the array. Both record methods later read that same
 * array, using recordTotal and newestIdx from the header. Stored records are 8-byte slots starting
 * at offset 64. getStorageDataRecord maps an index to a slot by counting back from recordTotal, so
 * index recordTotal lands on the first slot and smaller indexes on later slots.
 */
package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.BloodGlucoseRecord;
import com.velveria.pclinklibrary.meter.record.CHOLRecord;
import com.velveria.pclinklibrary.meter.record.HBRecord;
import com.velveria.pclinklibrary.meter.record.HCTRecord;
import com.velveria.pclinklibrary.meter.record.KTRecord;
import com.velveria.pclinklibrary.meter.record.LACRecord;
import com.velveria.pclinklibrary.meter.record.StorageNumberAndNewestIndexRecord;
import com.velveria.pclinklibrary.meter.record.UARecord;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TD4206 extends GeneralBgmMeter {
    /**
     * Whole memory image, one byte per element. It stays null unless the constructor got meterType
     * 2048, and both record methods read from it.
     */
    public int[] data;
    public int modelNo;
    public int customNo;
    /**
     * Four values each, taken in pairs from bytes 16 to 23: even offsets go to firstValues and odd
     * offsets to secondValues.
     */
    public List<Integer> firstValues;
    public List<Integer> secondValues;
    public List<Integer> codes;
    public String serialNumber;
    /**
     * Meter clock from the header, to the minute, as epoch millis built in the JVM default time
     * zone.
     */
    public long clockMillis;
    /**
     * Both are kept exactly as read. getStorageNumberAndNewestIndex adds one to each, and 65535 in
     * recordTotal is taken as an empty store.
     */
    public int newestIdx;
    public int recordTotal;

    public TD4206(int[] data, int meterType) {
        super(null, PCLinkLibraryEnum.MeterUsers.SingleUserTypeOne);
        // Fields are filled only for this meterType; for any other value the object keeps nulls
        // and zeros.
        if (meterType == 2048) {
            this.data = data;
            int battery = data[2];
            int beep = data[4];
            Calendar cal = Calendar.getInstance();
            // The header year is an offset from 2000 and the month is 1-based, so 1 in data[6]
            // becomes Calendar's month 0.
            cal.set(Calendar.YEAR, 2000 + data[5]);
            cal.set(Calendar.MONTH, data[6] - 1);
            cal.set(Calendar.DAY_OF_MONTH, data[7]);
            cal.set(Calendar.HOUR_OF_DAY, data[8]);
            cal.set(Calendar.MINUTE, data[9]);
            // getInstance starts from the current time and the header clock stops at minutes, so
            // seconds and milliseconds are cleared.
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            this.clockMillis = cal.getTimeInMillis();
            int ecoHour = data[11];
            int ecoMinute = data[10];
            int ecoSecond = data[12];
            int backLight = data[13];
            int v09 = data[15];
            int backLight2 = data[14];
            this.firstValues = new ArrayList();
            this.secondValues = new ArrayList();
            for (int i = 0; i < 4; i++) {
                this.firstValues.add(data[16 + (i * 2)]);
                this.secondValues.add(data[16 + (i * 2) + 1]);
            }
            this.codes = new ArrayList();
            for (int i = 0; i < 6; i++) {
                this.codes.add(data[24 + i]);
            }
            int data1 = data[47];
            int data2 = data[46];
            StringBuilder snsb = new StringBuilder();
            // Each of the 8 bytes 48..55 becomes two decimal digits, so 12 and 3 give "1203"; a
            // value above 99 adds a third digit.
            for (int i = 0; i < 8; i++) {
                snsb.append(String.format("%02d", data[48 + i]));
            }
            this.serialNumber = snsb.toString();
            // The 16-bit fields are little-endian: data[62]=0x10 and data[63]=0x01 give
            // recordTotal 0x0110 = 272.
            this.customNo = (data[57] << 8) + data[56];
            this.modelNo = (data[59] << 8) + data[58];
            this.newestIdx = (data[61] << 8) + data[60];
            this.recordTotal = (data[63] << 8) + data[62];
        }
    }

    public String getSN() {
        return this.serialNumber;
    }

    public int getCustomNo() {
        return this.customNo;
    }

    public int getModelNo() {
        return this.modelNo;
    }

    public int getNewestidx() {
        return this.newestIdx;
    }

    public int getRecordTotal() {
        return this.recordTotal;
    }

    public long getClockMillis() {
        return this.clockMillis;
    }

    public StorageNumberAndNewestIndexRecord getStorageNumberAndNewestIndex() {
        List dataList;
        PCLinkLibraryEnum.User user = PCLinkLibraryEnum.User.CurrentUser;
        int storageNumber = this.recordTotal;
        int newestIndex = this.newestIdx;
        // 65535 means both bytes are 255 and is reported as 0 records. Otherwise both counters go
        // up by one, so recordTotal 9 and newestIdx 4 report 10 and 5. This method reads
        // this.data, so it needs an object built with meterType 2048.
        if (storageNumber == 65535) {
            storageNumber = 0;
            newestIndex = 0;
        } else {
            storageNumber++;
            newestIndex++;
        }
        dataList = new ArrayList();
        // Raw copy of the two counters in low-high byte order: the total first, then the newest
        // index.
        int[] rawBytes = new int[4];
        rawBytes[0] = this.data[62];
        rawBytes[1] = this.data[63];
        rawBytes[2] = this.data[60];
        rawBytes[3] = this.data[61];
        dataList.add(rawBytes);
        return new StorageNumberAndNewestIndexRecord(dataList, user, storageNumber, newestIndex);
    }

    /**
     * idx picks an 8-byte slot at 64 + (recordTotal - idx) * 8. With recordTotal 9, idx 9 reads
     * offset 64 and idx 1 reads offset 128.
     */
    @Override
    public AbstractRecord getStorageDataRecord(int idx) {
        boolean end_of_storage = true;
        int index;
        List<Object> storageData;
        // Scans up to 16 bytes from the slot start, which covers this slot and the next. The
        // record counts as present if any byte is not 255. All-255 bytes, an idx above
        // recordTotal, or an offset reaching 2048 give a null result.
        for (index = 0; index < 16; index++) {
            int offset = (((this.recordTotal - idx) * 8) + 64) + index;
            if (offset >= 2048 || idx > this.recordTotal) {
                end_of_storage = true;
                break;
            } else if (this.data[offset] != 255) {
                end_of_storage = false;
                break;
            }
        }
        if (end_of_storage) {
            storageData = null;
        } else {
            storageData = new ArrayList();
            if (idx <= this.recordTotal) {
                List dataList = new ArrayList();
                int[] timeBytes = new int[4];
                int[] valueBytes = new int[4];
                System.arraycopy(this.data, (((this.recordTotal - idx) * 8) + 64) + 0, timeBytes, 0, 4);
                System.arraycopy(this.data, (((this.recordTotal - idx) * 8) + 64) + 4, valueBytes, 0, 4);
                dataList.add(timeBytes);
                dataList.add(valueBytes);
                // The date is packed in bits: day is the low 5 bits of byte 0; month joins byte
                // 0's top 3 bits with byte 1's bit 0 as bit 3; year is byte 1 shifted right once,
                // plus 2000. For example, byte 0 top bits 100 with byte 1 bit 0 set give month 4 +
                // 8 = 12.
                int day = timeBytes[0] & 31;
                int month = (timeBytes[0] >> 5) + ((timeBytes[1] & 1) << 3);
                int year = (timeBytes[1] >> 1) + 2000;
                // Minute uses the low 6 bits of byte 2 and hour the low 5 bits of byte 3. Bits 6
                // and 7 of byte 3 are the two reminder flags.
                int minute = timeBytes[2] & 63;
                int hours = timeBytes[3] & 31;
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month - 1);
                calendar.set(Calendar.DAY_OF_MONTH, day);
                calendar.set(Calendar.HOUR_OF_DAY, hours);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                boolean bMealReminder = ((timeBytes[3] >> 6) & 1) == 1;
                boolean bMarkerReminder = ((timeBytes[3] >> 7) & 1) == 1;
                // data12 is a little-endian 16-bit value. data34 is 10 bits: byte 3's low 2 bits
                // sit above byte 2, so byte 2 = 0x20 with low bits 01 gives 288. Bits 2-5 of byte
                // 3 hold the type code and bits 6-7 the marker.
                int data12 = (valueBytes[1] << 8) + valueBytes[0];
                int data34 = ((valueBytes[3] & 3) << 8) + valueBytes[2];
                int markerVal = valueBytes[3] >> 6;
                int typeVal = (valueBytes[3] & 60) >> 2;
                // These eight entries are read back by position below, so their order 0..7 must
                // stay in step with the get calls.
                storageData.add(dataList);
                storageData.add(calendar);
                storageData.add(bMealReminder);
                storageData.add(bMarkerReminder);
                storageData.add(data12);
                storageData.add(data34);
                storageData.add(markerVal);
                storageData.add(typeVal);
            }
        }
        if (storageData == null) {
            return null;
        }
        PCLinkLibraryEnum.User user = PCLinkLibraryEnum.User.CurrentUser;
        List dataList = (List) storageData.get(0);
        Date time = ((Calendar) storageData.get(1)).getTime();
        boolean bMealReminder = Boolean.valueOf(storageData.get(2).toString());
        boolean bMarkerReminder = Boolean.valueOf(storageData.get(3).toString());
        int data12 = Integer.valueOf(storageData.get(4).toString());
        int data34 = Integer.valueOf(storageData.get(5).toString());
        int markerVal = Integer.valueOf(storageData.get(6).toString());
        int typeVal = Integer.valueOf(storageData.get(7).toString());
        PCLinkLibraryEnum.BloodGlucoseType markerType = PCLinkLibraryEnum.BloodGlucoseType.General;
        // A markerVal of 0, or any value not listed, keeps General.
        switch (markerVal) {
            case 1:
                markerType = PCLinkLibraryEnum.BloodGlucoseType.AC;
                break;
            case 2:
                markerType = PCLinkLibraryEnum.BloodGlucoseType.PC;
                break;
            case 3:
                markerType = PCLinkLibraryEnum.BloodGlucoseType.QC;
                break;
        }
        PCLinkLibraryEnum.BloodGlucoseType measureType = MeterCmdService.convertToStripType(typeVal);
        // Record class is chosen by the position of the measurement type within BloodGlucoseType
        switch (measureType.ordinal()) {
            case 6:
                return new HBRecord(dataList, time, user, bMarkerReminder, data12, data34, markerType, 0);
            case 7:
                return new UARecord(dataList, time, user, bMarkerReminder, data12, data34, markerType, 0);
            case 8:
                return new CHOLRecord(dataList, time, user, bMarkerReminder, data12, data34, markerType, 0);
            case 9:
                return new LACRecord(dataList, time, user, bMarkerReminder, data12, data34, markerType, 0);
            case 4:
                return new HCTRecord(dataList, time, user, bMarkerReminder, data12, data34, markerType, 0);
            case 5:
                return new KTRecord(dataList, time, user, bMarkerReminder, data12, data34, markerType, 0);
            default:
                return new BloodGlucoseRecord(dataList, time, user, bMarkerReminder, data12, data34, markerType, measureType, 0);
        }
    }
}
