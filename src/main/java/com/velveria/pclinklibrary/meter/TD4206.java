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

/**
 * Reads a meter's memory image from the supplied array instead of talking to a meter, so no
 * connection is passed to the superclass.
 */
public class TD4206 extends GeneralBgmMeter {
    public int[] data;
    public int modelNo;
    public int customNo;
    public List<Integer> firstValues;
    public List<Integer> secondValues;
    public List<Integer> codes;
    public String serialNumber;
    public long clockMillis;
    public int newestIdx;
    public int recordTotal;

    public TD4206(int[] data, int meterType) {
        super(null, PCLinkLibraryEnum.MeterUsers.SingleUserTypeOne);
        // Fields are filled only for type 2048, which also matches the image size checked in
        // getStorageDataRecord; for any other type every field stays null or 0.
        if (meterType == 2048) {
            this.data = data;
            int battery = data[2];
            int beep = data[4];
            Calendar cal = Calendar.getInstance();
            cal.set(1, 2000 + data[5]);
            // Calendar months are zero-based, so the stored month 1 to 12 is reduced by one.
            cal.set(2, data[6] - 1);
            cal.set(5, data[7]);
            cal.set(11, data[8]);
            cal.set(12, data[9]);
            cal.set(13, 0);
            cal.set(14, 0);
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
            for (int i2 = 0; i2 < 6; i2++) {
                this.codes.add(data[24 + i2]);
            }
            int data1 = data[47];
            int data2 = data[46];
            StringBuilder snsb = new StringBuilder();
            for (int i3 = 0; i3 < 8; i3++) {
                // Each of the eight bytes prints as at least two decimal digits, so the serial
                // number is normally 16 characters.
                snsb.append(String.format("%02d", new Object[]{data[48 + i3]}));
            }
            this.serialNumber = snsb.toString();
            // Two-byte values are little-endian, with the high byte at the odd index. For example,
            // bytes 57 and 56 holding 0x01 and 0x02 give 258.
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
        // 65535 means both bytes read 0xFF, which is taken as an empty store. Otherwise both
        // stored values are zero-based and become a count and a one-based index.
        if (storageNumber == 65535) {
            storageNumber = 0;
            newestIndex = 0;
        } else {
            storageNumber++;
            newestIndex++;
        }
        dataList = new ArrayList();
        int[] hours = new int[4];
        // The raw bytes are kept low byte first: record total, then newest index.
        hours[0] = this.data[62];
        hours[1] = this.data[63];
        hours[2] = this.data[60];
        hours[3] = this.data[61];
        dataList.add(hours);
        return new StorageNumberAndNewestIndexRecord(dataList, user, storageNumber, newestIndex);
    }

    @Override
    public AbstractRecord getStorageDataRecord(int idx) {
        boolean end_of_storage = true;
        int index;
        List<Object> storageData;
        // Scans 16 bytes from the record's offset, covering this 8-byte slot and the next. The
        // record counts as present only if some byte differs from 0xFF before the 2048-byte end is
        // reached.
        for (index = 0; index < 16; index++) {
            // Records are 8 bytes each and follow the 64-byte header, in reverse order. For
            // example, recordTotal 10 and idx 7 give (3 * 8) + 64 = 88, and idx equal to
            // recordTotal reads offset 64.
            int i2 = (((this.recordTotal - idx) * 8) + 64) + index;
            if (i2 >= 2048 || idx > this.recordTotal) {
                end_of_storage = true;
                break;
            } else if (this.data[i2] != 255) {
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
                int[] data1 = new int[4];
                int[] data2 = new int[4];
                System.arraycopy(this.data, (((this.recordTotal - idx) * 8) + 64) + 0, data1, 0, 4);
                System.arraycopy(this.data, (((this.recordTotal - idx) * 8) + 64) + 4, data2, 0, 4);
                dataList.add(data1);
                dataList.add(data2);
                // Day is in bits 0-4 of byte 0. Month is split between bits 5-7 of byte 0 and bit
                // 0 of byte 1. For example, 0x6F gives day 15 and month 3, or 11 when bit 0 of
                // byte 1 is set.
                int day = data1[0] & 31;
                int month = (data1[0] >> 5) + ((data1[1] & 1) << 3);
                // Bits 1-7 of byte 1 hold the year as an offset from 2000.
                int year = (data1[1] >> 1) + 2000;
                int minute = data1[2] & 63;
                int hours = data1[3] & 31;
                Calendar calendar = Calendar.getInstance();
                calendar.set(1, year);
                calendar.set(2, month - 1);
                calendar.set(5, day);
                calendar.set(11, hours);
                calendar.set(12, minute);
                calendar.set(13, 0);
                calendar.set(14, 0);
                boolean bMealReminder = ((data1[3] >> 6) & 1) == 1;
                boolean bMarkerReminder = ((data1[3] >> 7) & 1) == 1;
                // The 16-bit value is little-endian. The second value has 10 bits, taking its high
                // two bits from byte 3 bits 0-1. Bits 2-5 of byte 3 hold the type and bits 6-7
                // hold the marker.
                int data12 = (data2[1] << 8) + data2[0];
                int data34 = ((data2[3] & 3) << 8) + data2[2];
                int markerVal = data2[3] >> 6;
                int typeVal = (data2[3] & 60) >> 2;
                // The unpacking below reads this list by position, so the order of these adds must
                // match indices 0 to 7.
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
        List dataList2 = (List) storageData.get(0);
        Date time = ((Calendar) storageData.get(1)).getTime();
        boolean bMealReminder2 = Boolean.valueOf(storageData.get(2).toString());
        boolean bMarkerReminder2 = Boolean.valueOf(storageData.get(3).toString());
        int data122 = Integer.valueOf(storageData.get(4).toString());
        int data342 = Integer.valueOf(storageData.get(5).toString());
        int markerVal2 = Integer.valueOf(storageData.get(6).toString());
        int typeVal2 = Integer.valueOf(storageData.get(7).toString());
        PCLinkLibraryEnum.BloodGlucoseType markerType = PCLinkLibraryEnum.BloodGlucoseType.General;
        // A marker of 0 keeps General.
        switch (markerVal2) {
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
        PCLinkLibraryEnum.BloodGlucoseType measureType = MeterCmdService.convertToType2(typeVal2);
        // Record class is chosen by the position of the measurement type within BloodGlucoseType
        switch (measureType.ordinal()) {
            case 6:
                return new HBRecord(dataList2, time, user, bMarkerReminder2, data122, data342, markerType, 0);
            case 7:
                return new UARecord(dataList2, time, user, bMarkerReminder2, data122, data342, markerType, 0);
            case 8:
                return new CHOLRecord(dataList2, time, user, bMarkerReminder2, data122, data342, markerType, 0);
            case 9:
                return new LACRecord(dataList2, time, user, bMarkerReminder2, data122, data342, markerType, 0);
            case 4:
                return new HCTRecord(dataList2, time, user, bMarkerReminder2, data122, data342, markerType, 0);
            case 5:
                return new KTRecord(dataList2, time, user, bMarkerReminder2, data122, data342, markerType, 0);
            default:
                // Every other ordinal falls to BloodGlucoseRecord, the only record type that also
                // receives measureType.
                return new BloodGlucoseRecord(dataList2, time, user, bMarkerReminder2, data122, data342, markerType, measureType, 0);
        }
    }
}
