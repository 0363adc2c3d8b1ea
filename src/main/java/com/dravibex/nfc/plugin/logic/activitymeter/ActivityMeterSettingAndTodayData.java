/*
 * Holds the current-day reading decoded from the setting-and-today reply. It offers the same JSON
 * form as ActivityMeterDailyData, and toDailyData turns it into a daily record so today's values
 * can be handled alongside the stored days.
 */
package com.dravibex.nfc.plugin.logic.activitymeter;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMeterSettingAndTodayData {
    private int stepCount = 0;
    private int dataPosition = 0;
    private Calendar measureTime = Calendar.getInstance();

    public void setMeasureTime(int year, int month, int day, int hour, int min, int sec){
        this.measureTime.clear();
        this.measureTime.set(year, month, day, hour, min, sec);
    }

    public Calendar getMeasureDate(){
        // This is the internal Calendar itself, so changes made by the caller alter this object's
        // time.
        return this.measureTime;
    }

    public void setStepCount(int stepCount){
        this.stepCount = stepCount;
    }

    public void setDataPosition(int dataPosition){
        this.dataPosition = dataPosition;
    }

    public int getDataPosition(){ return this.dataPosition; }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("DataPosition", this.dataPosition);
        json.put("MeasureTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(measureTime.getTime()));
        json.put("StepCount", this.stepCount);
        return json;
    }

    public ActivityMeterDailyData toDailyData() {
        ActivityMeterDailyData dailyData = new ActivityMeterDailyData();
        dailyData.setDataPosition(this.dataPosition);
        dailyData.setStepCount(this.stepCount);
        // Only the date carries over, with the time set to midnight; the month stays zero-based on
        // both sides, so it needs no adjustment.
        dailyData.setMeasureTime(this.measureTime.get(Calendar.YEAR), this.measureTime.get(Calendar.MONTH), this.measureTime.get(Calendar.DAY_OF_MONTH),
                                0, 0, 0);
        return dailyData;
    }
}
