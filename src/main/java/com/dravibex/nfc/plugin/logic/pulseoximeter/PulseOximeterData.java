package com.dravibex.nfc.plugin.logic.pulseoximeter;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class PulseOximeterData {
	private int pulse;				//脈拍
	private int spO2;				    //SpO2測定値
	private Calendar measureTime;		//測定日時

	/**
	 * コンストラクタ
	 */
	public PulseOximeterData(){
		pulse = 0;
		spO2 = 0;
		measureTime = Calendar.getInstance();
	}

	/**
	 * 測定日時の設定
	 *
	 * @param year
	 * @param month
	 * @param day
	 * @param hour
	 * @param minute
	 * @param second
	 */
	public void setMeasureTime(int year, int month, int day, int hour, int minute, int second){
		measureTime.clear();
		measureTime.set(year, month, day, hour, minute, second);
	}

	public void setPulse(int pulse) {
		this.pulse = pulse;
	}

	/**
	 * SpO2測定値を設定
	 * @param spO2
	 */
	public void setSpO2(int spO2) {
		this.spO2 = spO2;
	}

	/**
	 * 脈波データをJSONObjectへ変換
	 * @return
	 * @throws JSONException
	 */
	public JSONObject toJSON() throws JSONException{
		JSONObject data = new JSONObject();
		data.put("Pulse", pulse);
		data.put("SpO2", spO2);

		// 日時の変換
		SimpleDateFormat sdf;
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		data.put("MeasureTime",  sdf.format(measureTime.getTime()));
		return data;
	}
}
