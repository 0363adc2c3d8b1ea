package com.dravibex.nfc.plugin.logic.bloodpressuremeter;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class BloodPressureMeterData {
	private int systolicBp;			//最高血圧
	private int diastolicBp;		//最低血圧
	private int pulse;				//脈拍
	private Calendar measureTime;	//測定日時

	/**
	 * コンストラクタ
	 */
	public BloodPressureMeterData(){
		systolicBp = 0;
		diastolicBp = 0;
		pulse = 0;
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

	/**
	 * 最高血圧測定値を設定
	 * @param systolicBp
	 */
	public void setSystolicBp(int systolicBp) {
		this.systolicBp = systolicBp;
	}

	/**
	 * 最低血圧測定値を設定
	 * @param diastolicBp
	 */
	public void setDiastolicBp(int diastolicBp) {
		this.diastolicBp = diastolicBp;
	}

	/**
	 * 脈拍測定値を設定
	 * @param pulse
	 */
	public void setPulse(int pulse) {
		this.pulse = pulse;
	}

	/**
	 * 血圧データをJSONObjectへ変換
	 * @return
	 * @throws JSONException
	 */
	public JSONObject toJSON() throws JSONException{
		JSONObject data = new JSONObject();
		data.put("SystolicBp", systolicBp);
		data.put("DiastolicBp", diastolicBp);
		data.put("Pulse", pulse);

		// 日時の変換
		SimpleDateFormat sdf;
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		data.put("MeasureTime",  sdf.format(measureTime.getTime()));
		return data;
	}
}
