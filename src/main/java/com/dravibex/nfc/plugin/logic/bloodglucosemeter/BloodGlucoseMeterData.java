/*
 * Holds one glucose reading and its measurement time, and renders them as JSON under the keys
 * GlucoValue and MeasureTime.
 */
package com.dravibex.nfc.plugin.logic.bloodglucosemeter;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class BloodGlucoseMeterData {
    private int glucoseValue = 0;
    private Calendar measureTime = Calendar.getInstance();

    public void setMeasureTime(int year, int month, int day, int hour, int min, int sec){
        // Clearing first zeroes the milliseconds; month is zero-based.
        this.measureTime.clear();
        this.measureTime.set(year, month, day, hour, min, sec);
    }

    public void setGlucoseValue(int glucoseValue){
        this.glucoseValue = glucoseValue;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("GlucoValue", this.glucoseValue);
        json.put("MeasureTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(measureTime.getTime()));
        return json;
    }
}
