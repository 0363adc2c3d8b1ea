package com.dravibex.nfc.plugin.logic.weightscale;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class WeightScaleData {
	private int weight;				//体重測定値
	private Calendar measureTime;	//測定日時

	/**
	 * コンストラクタ
	 */
	public WeightScaleData(){
		weight = 0;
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
	 * 体重測定値を設定
	 * @param weight
	 */
	public void setWeight(int weight) {
		this.weight = weight;
	}

	/**
	 * 体重データをJSONObjectへ変換
	 * @return
	 * @throws JSONException
	 */
	public JSONObject toJSON() throws JSONException{
		JSONObject data = new JSONObject();
		data.put("Weight", weight);

		// 日時の変換
		SimpleDateFormat sdf;
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		data.put("MeasureTime",  sdf.format(measureTime.getTime()));
		return data;
	}
}
