/*
 * Holds one day's step count, data position and measurement time from the activity meter, and
 * renders them as JSON. Until setMeasureTime is called, the time is the moment the object was
 * created.
 */
package com.dravibex.nfc.plugin.logic.activitymeter;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMeterDailyData {
    private int stepCount = 0;
    private int dataPosition = 0;
    private Calendar measureTime = Calendar.getInstance();

    public void setMeasureTime(int year, int month, int day, int hour, int min, int sec){
        // Clearing first means fields not passed in, such as milliseconds, become zero instead of
        // keeping the current time; month is zero-based.
        this.measureTime.clear();
        this.measureTime.set(year, month, day, hour, min, sec);
    }

    public void setStepCount(int stepCount){
        this.stepCount = stepCount;
    }

    public void setDataPosition(int dataPosition){
        this.dataPosition = dataPosition;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("DataPosition", this.dataPosition);
        json.put("MeasureTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(measureTime.getTime()));
        json.put("StepCount", this.stepCount);
        return json;
    }
}
