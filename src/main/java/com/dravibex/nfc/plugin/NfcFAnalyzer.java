/*
 * Reads stored measurements from NFC-F health devices and returns them as a JSON string. readTag
 * checks the manufacturer code in the tag ID, picks a device reader from the model code, and hands
 * the tag to it. Each reader runs the same order of steps: connect, register (whose response
 * parseRegisterRes turns into a model-serial label), read records with acknowledgements, parse
 * them, check the device clock with getDiffDate, then release and close. The result always has the
 * keys type, correction, measureMachine and values. The class keeps no state between calls beyond
 * its constants.
 */
package com.dravibex.nfc.plugin;

import android.nfc.Tag;

import com.dravibex.nfc.plugin.logic.activitymeter.ActivityMeter;
import com.dravibex.nfc.plugin.logic.activitymeter.ActivityMeterDailyData;
import com.dravibex.nfc.plugin.logic.activitymeter.ActivityMeterSettingAndTodayData;
import com.dravibex.nfc.plugin.logic.bloodglucosemeter.BloodGlucoseMeter;
import com.dravibex.nfc.plugin.logic.bloodglucosemeter.BloodGlucoseMeterData;
import com.dravibex.nfc.plugin.logic.bloodpressuremeter.BloodPressureMeter;
import com.dravibex.nfc.plugin.logic.bloodpressuremeter.BloodPressureMeterData;
import com.dravibex.nfc.plugin.logic.pulseoximeter.PulseOximeter;
import com.dravibex.nfc.plugin.logic.pulseoximeter.PulseOximeterData;
import com.dravibex.nfc.plugin.logic.thermometer.SkinInfraredThermometer;
import com.dravibex.nfc.plugin.logic.thermometer.Thermometer;
import com.dravibex.nfc.plugin.logic.thermometer.ThermometerData;
import com.dravibex.nfc.plugin.logic.weightscale.WeightScale;
import com.dravibex.nfc.plugin.logic.weightscale.WeightScaleData;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NfcFAnalyzer {
    /**
     * The first two ID bytes, read big-endian, must equal this value, for example bytes 0x03 and
     * 0xFE give 3 * 256 + 254 = 1022.
     */
    private static final int MANUFACTURE_CODE = 1022;
    /**
     * Model codes matched against ID bytes 4 to 7; a code with no constant here (such as 1 or 7)
     * matches no case, so readTag returns an empty string.
     */
    private static final int BLOOD_GLUCOSE_METER = 0;
    private static final int PULSE_OXIMETER = 2;
    private static final int ACTIVITY_METER = 3;
    private static final int THERMO_METER = 4;
    private static final int BLOOD_PRESSURE_METER = 5;
    private static final int WEIGHT_SCALE = 6;
    private static final int SKIN_INFRARED_THERMO_METER = 12;

    /**
     * Value written to the correction key: NONE by default, CHANGED only after a clock write the
     * device confirms, and DIFF only from the activity meter, which reports drift but never writes
     * its clock.
     */
    private enum TimeCorrectionStatus {
        NONE("NONE"),
        CHANGED("CHANGED"),
        DIFF("DIFF");

        private String status;

        TimeCorrectionStatus(String source) {
            this.status = source;
        }
    }

    /**
     * Returns an empty string when the ID is null, shorter than 8 bytes, from another maker, or of
     * an unknown model; otherwise returns whatever JSON the chosen reader builds, and readAll and
     * the minute threshold are passed through unchanged.
     */
    public String readTag(Tag tag, Boolean readAll, long permissibleTimeDifferenceMinutes) throws JSONException {
        // 製造者コードと機種コードを取得
        byte[] targetId = tag.getId();
        if (targetId == null || targetId.length < 8) {
            return "";
        }
        // Masking with 0xFF keeps negative Java bytes from sign-extending, so 0xFE adds 254 rather
        // than -2.
        int maker = ((targetId[0] & 0xFF) << 8) + (targetId[1] & 0xFF);
        if (maker != MANUFACTURE_CODE) {
            return "";
        }
        // Bytes 00 00 00 05 give 5 and select the blood pressure reader; a byte 4 of 0x80 or above
        // makes the int negative, which matches no case.
        int deviceCode = ((targetId[4] & 0xFF) << 24) + ((targetId[5] & 0xFF) << 16) + ((targetId[6] & 0xFF) << 8) + (targetId[7] & 0xFF);
        String json = "";

        // With no default branch, unmatched codes leave json as the empty string set above.
        switch (deviceCode) {
            // 血糖測定器
            case BLOOD_GLUCOSE_METER:
                json = readBloodGlucoseMeter(tag, targetId, readAll, permissibleTimeDifferenceMinutes);
                break;
            // 血圧測定器
            case BLOOD_PRESSURE_METER:
                json = readBloodPressureMeter(tag, targetId, readAll, permissibleTimeDifferenceMinutes);
                break;
            // 体重計
            case WEIGHT_SCALE:
                json = readWeightScale(tag, targetId, readAll, permissibleTimeDifferenceMinutes);
                break;
            // 体動計
            case ACTIVITY_METER:
                json = readActivityMeter(tag, targetId, readAll, permissibleTimeDifferenceMinutes);
                break;
            // 体温計
            case THERMO_METER:
                json = readThermometer(tag, targetId, readAll, permissibleTimeDifferenceMinutes);
                break;
            // パルスオキシメータ
            case PULSE_OXIMETER:
                json = readPulseOximeter(tag, targetId, readAll, permissibleTimeDifferenceMinutes);
                break;
            // 皮膚赤外線体温計
            case SKIN_INFRARED_THERMO_METER:
                json = readSkinInfraredThermometer(tag, targetId, readAll, permissibleTimeDifferenceMinutes);
                break;
        }

        return json;
    }

    /**
     * Builds a label from the register response: a length field at bytes 15 and 16, then records
     * from byte 20 on, each as length, tag, value and one trailing byte. Tag 4 gives the model and
     * tag 5 the serial. A null or under-17-byte response yields an empty string.
     */
    private String parseRegisterRes(byte[] resRegister) {
        String model = "";
        String serial = "";

        if (resRegister == null || resRegister.length < 17) {
            return model;
        }

        // Only the low nibble of byte 15 counts, so bytes 0xF1 and 0x20 give 1 * 256 + 32 = 288.
        int dataLength = ((resRegister[15] & 0xFF) & 0xF) * 256 + (resRegister[16] & 0xFF);
        int pos = 20;

        // 長さ・タグ・値の並びを順に読む
        while (pos < 17 + dataLength && pos + 1 < resRegister.length) {
            int len = resRegister[pos] & 0xFF;
            int tag = resRegister[pos + 1] & 0xFF;
            int valuePos = pos + 2;
            // A record whose declared length runs past the array ends parsing, and any fields
            // found so far are kept.
            if (valuePos + len > resRegister.length) {
                break;
            }
            switch (tag) {
                // model name
                case 4:
                    try {
                        // If tag 4 appears more than once, the last occurrence wins; the same
                        // holds for tag 5.
                        model = new String(resRegister, valuePos, len, "US-ASCII");
                    } catch (UnsupportedEncodingException e) {
                        // 読み取れない場合は空のまま
                    }
                    break;
                // serial name
                case 5:
                    try {
                        serial = new String(resRegister, valuePos, len, "US-ASCII");
                    } catch (UnsupportedEncodingException e) {
                        // 読み取れない場合は空のまま
                    }
                    break;
            }
            // Skips one byte after each value, for example a record at 20 with length 6 has its
            // value at 22 to 27 and the next record starts at 29.
            pos = valuePos + len + 1;
        }
        // The hyphen is added only when both parts are present, so a serial without a model comes
        // back alone and a model without a serial comes back unchanged.
        if (!"".equals(serial)) {
            if (!model.isEmpty()) {
                model += "-";
            }
            model += serial;
        }

        return model;
    }

    /**
     * Differs from the other readers: it reads a settings-and-today block, then fetches past days
     * one command at a time, and it only flags clock drift as DIFF instead of rewriting the clock.
     * An empty first response gives an empty values array with correction NONE.
     */
    private String readActivityMeter(Tag tag, byte[] targetId, Boolean readAll, long permissibleTimeDifferenceMinutes) throws JSONException {
        ActivityMeter device = new ActivityMeter();
        device.connect(tag, targetId);

        String registerMachine = parseRegisterRes(device.transViRegisterComm(device.getRegisterCmd()));
        List<byte[]> readDatas = device.transViComm(device.getReadSettingAndTodayDataCmd(), device.getAckRequestCmd());

        // 体動計データ読み取り
        List<JSONObject> values = new ArrayList<>();
        String timeCorrection = TimeCorrectionStatus.NONE.status;
        if (readDatas.size() > 0) {
            // The buffer reserves 192 bytes for each response packet before the packets are
            // joined.
            byte[] data = new byte[readDatas.size() * 192];
            device.countAndConcatenate(readDatas, data);

            ActivityMeterSettingAndTodayData settingAndToday = new ActivityMeterSettingAndTodayData();

            device.parseReadSettingAndTodayDataRes(settingAndToday, data);

            List<ActivityMeterDailyData> dailyDatas = new ArrayList<>();
            // Today's record always comes first in values, followed by past days from the highest
            // position downward.
            dailyDatas.add(settingAndToday.toDailyData());
            // Example without readAll: a position of 20 gives dataPosition 19 and startPosition 5,
            // so days 19 down to 6 are read, which is 14 days; a position of 10 reads days 9 down
            // to 1.
            int dataPosition = settingAndToday.getDataPosition() - 1;
            // 過去の日別データ読み取り（readAll 指定時は読まず、それ以外は最大14日分）
            int startPosition = 0;
            if (readAll) {
                dataPosition = 0;
            } else if (dataPosition > 14) {
                startPosition = dataPosition - 14;
            }
            // Index 0 is never requested because the loop stops while i is still greater than
            // startPosition, and a position of 0 or 1 reads no past days.
            for (int i = dataPosition; i > startPosition; i--) {
                List<byte[]> datas = device.transViComm(device.getReadDailyDataCmd(i), device.getAckRequestCmd());
                // The data buffer is reallocated for each day, sized to that day's response count.
                data = new byte[datas.size() * 192];
                device.countAndConcatenate(datas, data);
                ActivityMeterDailyData activityMeterDailyData = new ActivityMeterDailyData();
                device.parseReadDailyDataRes(activityMeterDailyData, data);
                dailyDatas.add(activityMeterDailyData);
            }
            for (ActivityMeterDailyData daily : dailyDatas) {
                values.add(daily.toJSON());
            }

            // 共通時計チェック
            long diffMinutes = getDiffDate(settingAndToday.getMeasureDate());
            // Drift is flagged when it is nonzero and at least the threshold: with a threshold of
            // 5, a 5-minute drift is flagged and a 4-minute one is not; a threshold of 0 flags any
            // nonzero drift.
            if (diffMinutes != 0 && permissibleTimeDifferenceMinutes <= diffMinutes) {
                timeCorrection = TimeCorrectionStatus.DIFF.status;
            }
        }

        // Release and close run whether or not records were read, and always before the JSON is
        // built.
        device.transViReleaseComm(device.getReleaseCmd());
        device.close();

        JSONObject json = new JSONObject();
        json.put("type", "ACTIVITY_METER");
        json.put("correction", timeCorrection);
        json.put("measureMachine", registerMachine);
        json.put("values", new JSONArray(values));

        return json.toString();
    }

    /**
     * The weight scale sequence is shared by the pulse oximeter, glucose, blood pressure and both
     * thermometer readers: read records selected by readAll, read the device clock, and write the
     * clock when it has drifted.
     */
    private String readWeightScale(Tag tag, byte[] targetId, Boolean readAll, long permissibleTimeDifferenceMinutes) throws JSONException {
        WeightScale device = new WeightScale();
        device.connect(tag, targetId);

        String registerMachine = parseRegisterRes(device.transViRegisterComm(device.getRegisterCmd()));
        List<byte[]> readDatas = device.transViComm(device.getReadDataCmd(readAll), device.getAckRequestCmd());

        // 体重測定データ読み取り
        byte[] data = new byte[readDatas.size() * 192];
        // The count returned here sizes the record array, while the buffer itself is sized by
        // packet count.
        int readNum = device.countAndConcatenate(readDatas, data);
        WeightScaleData[] weightScales = new WeightScaleData[readNum];
        // The new array starts with null elements, so initializeData must run before
        // parseReadAllDataRes, and every element is later passed to toJSON.
        device.initializeData(weightScales);
        device.parseReadAllDataRes(weightScales, data);
        List<JSONObject> values = new ArrayList<>();
        for (WeightScaleData weightScale : weightScales) {
            values.add(weightScale.toJSON());
        }

        // 共通時計チェック
        String timeCorrection = TimeCorrectionStatus.NONE.status;
        // The single-argument transViComm returns a byte array, or null, which skips the clock
        // check and leaves correction at NONE.
        byte[] res = device.transViComm(device.getReadDateTimeCmd());
        if (res != null) {
            long diffMinutes = getDiffDate(device.getMachineDate(res));
            if (diffMinutes != 0 && permissibleTimeDifferenceMinutes <= diffMinutes) {
                // The clock write is attempted only past the threshold, and correction becomes
                // CHANGED only if checkResult accepts the reply, so a rejected write still reports
                // NONE.
                res = device.transViComm(device.getWriteClockCmd());
                if (res != null && checkResult(res)) {
                    timeCorrection = TimeCorrectionStatus.CHANGED.status;
                }
            }
        }

        device.transViReleaseComm(device.getReleaseCmd());
        device.close();

        JSONObject json = new JSONObject();
        json.put("type", "WEIGHT_SCALE");
        json.put("correction", timeCorrection);
        json.put("measureMachine", registerMachine);
        json.put("values", new JSONArray(values));

        return json.toString();
    }

    /**
     * Follows the weight scale sequence with pulse oximeter types and reports the type
     * PULSE_OXIMETER.
     */
    private String readPulseOximeter(Tag tag, byte[] targetId, Boolean readAll, long permissibleTimeDifferenceMinutes) throws JSONException {
        PulseOximeter device = new PulseOximeter();
        device.connect(tag, targetId);

        String registerMachine = parseRegisterRes(device.transViRegisterComm(device.getRegisterCmd()));
        List<byte[]> readDatas = device.transViComm(device.getReadDataCmd(readAll), device.getAckRequestCmd());

        // パルスオキシメータ測定データ読み取り
        byte[] data = new byte[readDatas.size() * 192];
        int readNum = device.countAndConcatenate(readDatas, data);
        PulseOximeterData[] pulseOximeters = new PulseOximeterData[readNum];
        device.initializeData(pulseOximeters);
        device.parseReadAllDataRes(pulseOximeters, data);
        List<JSONObject> values = new ArrayList<>();
        for (PulseOximeterData pulseOximeter : pulseOximeters) {
            values.add(pulseOximeter.toJSON());
        }

        // 共通時計チェック
        String timeCorrection = TimeCorrectionStatus.NONE.status;
        // The clock check matches the weight scale reader: a null reply skips it, and CHANGED
        // needs a confirmed write.
        byte[] res = device.transViComm(device.getReadDateTimeCmd());
        if (res != null) {
            long diffMinutes = getDiffDate(device.getMachineDate(res));
            if (diffMinutes != 0 && permissibleTimeDifferenceMinutes <= diffMinutes) {
                res = device.transViComm(device.getWriteClockCmd());
                if (res != null && checkResult(res)) {
                    timeCorrection = TimeCorrectionStatus.CHANGED.status;
                }
            }
        }

        device.transViReleaseComm(device.getReleaseCmd());
        device.close();

        JSONObject json = new JSONObject();
        json.put("type", "PULSE_OXIMETER");
        json.put("correction", timeCorrection);
        json.put("measureMachine", registerMachine);
        json.put("values", new JSONArray(values));

        return json.toString();
    }

    /**
     * Follows the weight scale sequence with blood glucose types and reports the type
     * BLOOD_GLUCOSE_METER.
     */
    private String readBloodGlucoseMeter(Tag tag, byte[] targetId, Boolean readAll, long permissibleTimeDifferenceMinutes) throws JSONException {
        BloodGlucoseMeter device = new BloodGlucoseMeter();
        device.connect(tag, targetId);

        String registerMachine = parseRegisterRes(device.transViRegisterComm(device.getRegisterCmd()));
        List<byte[]> readDatas = device.transViComm(device.getReadDataCmd(readAll), device.getAckRequestCmd());

        // 血糖測定データ読み取り
        byte[] data = new byte[readDatas.size() * 192];
        int readNum = device.countAndConcatenate(readDatas, data);
        BloodGlucoseMeterData[] bloodGlucoseMeters = new BloodGlucoseMeterData[readNum];
        device.initializeData(bloodGlucoseMeters);
        device.parseReadAllDataRes(bloodGlucoseMeters, data);
        List<JSONObject> values = new ArrayList<>();
        for (BloodGlucoseMeterData bloodGlucoseMeter : bloodGlucoseMeters) {
            values.add(bloodGlucoseMeter.toJSON());
        }

        // 共通時計チェック
        String timeCorrection = TimeCorrectionStatus.NONE.status;
        // Drift is measured in whole minutes by getDiffDate, with the same threshold rule as the
        // other readers.
        byte[] res = device.transViComm(device.getReadDateTimeCmd());
        if (res != null) {
            long diffMinutes = getDiffDate(device.getMachineDate(res));
            if (diffMinutes != 0 && permissibleTimeDifferenceMinutes <= diffMinutes) {
                res = device.transViComm(device.getWriteClockCmd());
                if (res != null && checkResult(res)) {
                    timeCorrection = TimeCorrectionStatus.CHANGED.status;
                }
            }
        }

        device.transViReleaseComm(device.getReleaseCmd());
        device.close();

        JSONObject json = new JSONObject();
        json.put("type", "BLOOD_GLUCOSE_METER");
        json.put("correction", timeCorrection);
        json.put("measureMachine", registerMachine);
        json.put("values", new JSONArray(values));

        return json.toString();
    }

    /**
     * Follows the weight scale sequence with blood pressure types and reports the type
     * BLOOD_PRESSURE_METER.
     */
    private String readBloodPressureMeter(Tag tag, byte[] targetId, Boolean readAll, long permissibleTimeDifferenceMinutes) throws JSONException {
        BloodPressureMeter device = new BloodPressureMeter();
        device.connect(tag, targetId);

        String registerMachine = parseRegisterRes(device.transViRegisterComm(device.getRegisterCmd()));
        List<byte[]> readDatas = device.transViComm(device.getReadDataCmd(readAll), device.getAckRequestCmd());

        // 血圧測定データ読み取り
        byte[] data = new byte[readDatas.size() * 192];
        int readNum = device.countAndConcatenate(readDatas, data);
        BloodPressureMeterData[] bloodPressureMeters = new BloodPressureMeterData[readNum];
        device.initializeData(bloodPressureMeters);
        device.parseReadAllDataRes(bloodPressureMeters, data);
        List<JSONObject> values = new ArrayList<>();
        for (BloodPressureMeterData bloodPressureMeter : bloodPressureMeters) {
            values.add(bloodPressureMeter.toJSON());
        }

        // 共通時計チェック
        String timeCorrection = TimeCorrectionStatus.NONE.status;
        // A clock write goes out only after a successful clock read, so an unread clock is never
        // overwritten.
        byte[] res = device.transViComm(device.getReadDateTimeCmd());
        if (res != null) {
            long diffMinutes = getDiffDate(device.getMachineDate(res));
            if (diffMinutes != 0 && permissibleTimeDifferenceMinutes <= diffMinutes) {
                res = device.transViComm(device.getWriteClockCmd());
                if (res != null && checkResult(res)) {
                    timeCorrection = TimeCorrectionStatus.CHANGED.status;
                }
            }
        }

        device.transViReleaseComm(device.getReleaseCmd());
        device.close();

        JSONObject json = new JSONObject();
        json.put("type", "BLOOD_PRESSURE_METER");
        json.put("correction", timeCorrection);
        json.put("measureMachine", registerMachine);
        json.put("values", new JSONArray(values));

        return json.toString();
    }

    /**
     * Follows the weight scale sequence with thermometer types and reports the type THERMO_METER.
     */
    private String readThermometer(Tag tag, byte[] targetId, Boolean readAll, long permissibleTimeDifferenceMinutes) throws JSONException {
        Thermometer device = new Thermometer();
        device.connect(tag, targetId);

        String registerMachine = parseRegisterRes(device.transViRegisterComm(device.getRegisterCmd()));
        List<byte[]> readDatas = device.transViComm(device.getReadDataCmd(readAll), device.getAckRequestCmd());

        // 体温測定データ読み取り
        byte[] data = new byte[readDatas.size() * 192];
        int readNum = device.countAndConcatenate(readDatas, data);
        ThermometerData[] thermometers = new ThermometerData[readNum];
        device.initializeData(thermometers);
        device.parseReadAllDataRes(thermometers, data);
        List<JSONObject> values = new ArrayList<>();
        for (ThermometerData thermometer : thermometers) {
            values.add(thermometer.toJSON());
        }

        // 共通時計チェック
        String timeCorrection = TimeCorrectionStatus.NONE.status;
        // Same read-then-write clock order as the other readers, so correction never becomes DIFF
        // here.
        byte[] res = device.transViComm(device.getReadDateTimeCmd());
        if (res != null) {
            long diffMinutes = getDiffDate(device.getMachineDate(res));
            if (diffMinutes != 0 && permissibleTimeDifferenceMinutes <= diffMinutes) {
                res = device.transViComm(device.getWriteClockCmd());
                if (res != null && checkResult(res)) {
                    timeCorrection = TimeCorrectionStatus.CHANGED.status;
                }
            }
        }

        device.transViReleaseComm(device.getReleaseCmd());
        device.close();

        JSONObject json = new JSONObject();
        json.put("type", "THERMO_METER");
        json.put("correction", timeCorrection);
        json.put("measureMachine", registerMachine);
        json.put("values", new JSONArray(values));

        return json.toString();
    }

    /**
     * Parses into ThermometerData and reports the same THERMO_METER type as readThermometer, so
     * the type key alone does not separate the two devices.
     */
    private String readSkinInfraredThermometer(Tag tag, byte[] targetId, Boolean readAll, long permissibleTimeDifferenceMinutes) throws JSONException {
        SkinInfraredThermometer device = new SkinInfraredThermometer();
        device.connect(tag, targetId);

        String registerMachine = parseRegisterRes(device.transViRegisterComm(device.getRegisterCmd()));
        List<byte[]> readDatas = device.transViComm(device.getReadDataCmd(readAll), device.getAckRequestCmd());

        // 体温測定データ読み取り
        byte[] data = new byte[readDatas.size() * 192];
        int readNum = device.countAndConcatenate(readDatas, data);
        ThermometerData[] skinInfraredThermometer = new ThermometerData[readNum];
        device.initializeData(skinInfraredThermometer);
        device.parseReadAllDataRes(skinInfraredThermometer, data);
        List<JSONObject> values = new ArrayList<>();
        for (ThermometerData thermometer : skinInfraredThermometer) {
            values.add(thermometer.toJSON());
        }

        // 共通時計チェック
        String timeCorrection = TimeCorrectionStatus.NONE.status;
        // Same clock handling as readThermometer, using this device's own date and write commands.
        byte[] res = device.transViComm(device.getReadDateTimeCmd());
        if (res != null) {
            long diffMinutes = getDiffDate(device.getMachineDate(res));
            if (diffMinutes != 0 && permissibleTimeDifferenceMinutes <= diffMinutes) {
                res = device.transViComm(device.getWriteClockCmd());
                if (res != null && checkResult(res)) {
                    timeCorrection = TimeCorrectionStatus.CHANGED.status;
                }
            }
        }

        device.transViReleaseComm(device.getReleaseCmd());
        device.close();

        JSONObject json = new JSONObject();
        json.put("type", "THERMO_METER");
        json.put("correction", timeCorrection);
        json.put("measureMachine", registerMachine);
        json.put("values", new JSONArray(values));

        return json.toString();
    }

    /**
     * Returns the absolute drift in whole minutes. Seconds on the phone time are set to zero, but
     * milliseconds are not, and division truncates before the sign is dropped. For example,
     * 10:05:00.400 against 10:00:00.000 gives 300400 / 60000 = 5, while a gap under one minute
     * either way gives 0.
     */
    private long getDiffDate(Calendar targetCalendar) {
        Calendar nowCalendar = Calendar.getInstance();
        nowCalendar.set(Calendar.SECOND, 0);

        // Both times are compared as epoch milliseconds, so the phone's default time zone in
        // Calendar.getInstance does not shift the result.
        return Math.abs((nowCalendar.getTimeInMillis() - targetCalendar.getTimeInMillis()) / 60000);
    }

    /**
     * Accepts a reply only when it is longer than 17 bytes and byte 17 is zero; shorter replies
     * count as failures rather than throwing.
     */
    private boolean checkResult(byte[] res) {
        return res.length > 17 && res[17] == 0;
    }
}
