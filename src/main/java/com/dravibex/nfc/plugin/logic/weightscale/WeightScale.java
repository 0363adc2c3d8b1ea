/*
 * Builds the TransVi frames sent to a weight scale and decodes its answers, each builder advancing
 * the inherited packet sequence number through 0..7. A read runs getReadDataCmd first.
 * countAndConcatenate then joins the data of the response packets into one buffer and counts its
 * 11-byte records. initializeData fills an array of that size, and parseReadAllDataRes sets each
 * element from the buffer. getWriteClockCmd sends the phone's time in BCD, and getMachineDate
 * turns a clock-read answer back into a Calendar.
 */
package com.dravibex.nfc.plugin.logic.weightscale;

import com.dravibex.nfc.plugin.logic.NfcTransViCommunication;

import java.util.Calendar;
import java.util.List;

public class WeightScale extends NfcTransViCommunication {

	/**
	 * Bytes per record in the joined data: record i starts at 7 + 11·i, after a 7-byte head, with
	 * the weight at its offsets 0–1 and the time at 4–7.
	 */
	private static final int DATA_CYCLE = 11;	// データの周期

	/**
	 * データの初期化を行う
	 * @param weight_scale_data_list
	 */
	public void initializeData(WeightScaleData[] weight_scale_data_list){
		// データの作成
		for (int i = 0; i < weight_scale_data_list.length; i++) {
			weight_scale_data_list[i] = new WeightScaleData();
		}
	}

	/**
	 * 機種or端末に依存する
	 * 読み込みコマンド作成
	 *
	 * @param readAll
	 * @return
	 */
	@Override
	public byte[] getReadDataCmd(Boolean readAll) {
		// 全件か最新の 1 件か
		int std = -1;
		// The last data byte picks the records: -1 (0xFF) asks for all of them, -2 (0xFE) for the
		// newest only.
		if (!readAll) {
			std = -2;
		}

		// パケットシーケンス番号の更新
		mPacketSequence = (mPacketSequence + 1) % 8;

		// データの作成
		byte[] transvi_packet_data = new byte[] {CMD_READ_DATA, 0, 0, 0, 0, (byte) std};

		return getSendCmd(getTransViPacket(mPacketHandle, 1, 1, 1, 0, mPacketSequence, transvi_packet_data));
	}

	/**
	 * 機種や端末に依存しない
	 * 時計読み出しコマンド作成
	 * @return
	 */
	@Override
	public byte[] getReadDateTimeCmd() {
		// パケットシーケンス番号の更新
		mPacketSequence = (mPacketSequence + 1) % 8;

		// データの作成
		byte[] transvi_packet_data = new byte[] {CMD_READ_CLOCK, 0, 0, 0, 0};

		return getSendCmd(getTransViPacket(mPacketHandle, 1, 1, 1, 0, mPacketSequence, transvi_packet_data));
	}

	/**
	 * 機種や端末に依存しない
	 * 時計書き込みコマンド作成
	 *
	 * @return
	 */
	@Override
	public byte[] getWriteClockCmd() {
		// パケットシーケンス番号の更新
		mPacketSequence = (mPacketSequence + 1) % 8;

		// データの作成
		byte[] transvi_packet_data = new byte[] {CMD_WRITE_CLOCK, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

		// 端末から日時を取得
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		int month = now.get(Calendar.MONTH) + 1;
		int day = now.get(Calendar.DATE);
		int hour = now.get(Calendar.HOUR_OF_DAY);
		int minute = now.get(Calendar.MINUTE);
		int second = now.get(Calendar.SECOND);

		// 数値をBCD表記に変更
		transvi_packet_data[5] = (byte) Integer.parseInt(String.valueOf(year), 16);
		// Reading the decimal digits as hex gives BCD, so month 12 → "12" → 0x12. For the year,
		// 2026 → 0x2026, and the byte cast keeps 0x26, its last two digits.
		transvi_packet_data[6] = (byte) Integer.parseInt(String.valueOf(month), 16);
		transvi_packet_data[7] = (byte) Integer.parseInt(String.valueOf(day), 16);
		transvi_packet_data[8] = (byte) Integer.parseInt(String.valueOf(hour), 16);
		transvi_packet_data[9] = (byte) Integer.parseInt(String.valueOf(minute), 16);
		transvi_packet_data[10] = (byte) Integer.parseInt(String.valueOf(second), 16);

		return getSendCmd(getTransViPacket(mPacketHandle, 1, 1, 1, 0, mPacketSequence, transvi_packet_data));
	}

	/**
	 * 機種or端末に依存しない
	 * n回目のレスポンスのデータ長を加算する
	 *
	 * @param read_data_res_list
	 * @return
	 */
	@Override
	public int countAndConcatenate(List<byte[]> read_data_res_list, byte[] can_use_data) {

		int count = 0;
		// Each response holds its data length at bytes 15–16 and its data from byte 17.
		int pos_data_len = 15;
		int pos_data = pos_data_len + 2;

		for(byte[] read_data_res : read_data_res_list){

			// データ長フィールドを含まないレスポンスは読み飛ばす
			if (read_data_res == null || read_data_res.length < pos_data) {
				continue;
			}

			// n回目のレスポンスのデータ長を計算する（上位バイトは下位4ビットのみ有効）
			int data_len = ((read_data_res[pos_data_len] & 0x0F) << 8) + (read_data_res[pos_data_len + 1] & 0xFF);

			// コピー元とコピー先の範囲に収める
			data_len = Math.min(data_len, read_data_res.length - pos_data);
			// Clamping keeps arraycopy in bounds, cutting a length longer than the bytes received
			// or the room left in can_use_data. Once the buffer is full, later responses add 0.
			data_len = Math.min(data_len, can_use_data.length - count);

			// 有効データのみコピーする
			System.arraycopy(read_data_res, pos_data, can_use_data, count, data_len);

			// count に データ長を加算する
			count += data_len;
		}

		// The 7-byte head is shorter than a record, so integer division still gives the record
		// count: 3 records → 7 + 33 = 40 bytes → 40 / 11 = 3.
		int read_data_res_count = (count / DATA_CYCLE);

		return read_data_res_count;
	}

	/**
	 * 機種or端末に依存する
	 * 体重計
	 */
	public void parseReadAllDataRes(WeightScaleData[] weightScaleDataList, byte[] read_data) {

		// データの解析
		for (int i = 0; i < weightScaleDataList.length; i++) {

			// WSデータのインスタンス取得
			WeightScaleData ws_data = weightScaleDataList[i];

			// 体重設定
			int weight = (read_data[DATA_CYCLE * i + 7] & 0xFF) << 8;
			// The weight is big-endian and unsigned, and the masks stop sign extension, so 0x19,
			// 0x8C gives 6540.
			weight += read_data[DATA_CYCLE * i + 7 + 1] & 0xFF;
			ws_data.setWeight(weight & 0xFFFF);

			// measureTime設定
			int measure_time = (read_data[DATA_CYCLE * i + 11] & 0xFF) << 24;
			measure_time += (read_data[DATA_CYCLE * i + 11 + 1] & 0xFF) << 16;
			measure_time += (read_data[DATA_CYCLE * i + 11 + 2] & 0xFF) << 8;
			measure_time += (read_data[DATA_CYCLE * i + 11 + 3] & 0xFF);

			// 年月日時分秒の初期化
			initializeDate();

			// 年月日時分秒を設定
			decodeMeasureDate(measure_time, false);

			// setMeasureTime hands these to Calendar.set, which counts months from 0, hence month
			// - 1.
			ws_data.setMeasureTime(year, month - 1, day, hour, minute, second);
		}
	}

	/**
	 * A clock answer holds five BCD bytes (yy, MM, dd, HH, mm) from byte 22, which is the data
	 * start at 17 plus five leading bytes. Seconds are set to 0.
	 */
	@Override
	public Calendar getMachineDate(byte[] read_datetime_res){

		// 日付データの位置
		final Integer date_pos = 22;

		// 日付の取得
		Integer year = Integer.parseInt(Integer.toString(read_datetime_res[date_pos + 0],16));
		// Printing the byte in hex and parsing it as decimal undoes BCD: 0x26 → "26" → 26, which
		// becomes 2026 with the offset below.
		Integer month = Integer.parseInt(Integer.toString(read_datetime_res[date_pos + 1],16));
		Integer day = Integer.parseInt(Integer.toString(read_datetime_res[date_pos + 2],16));
		Integer hour = Integer.parseInt(Integer.toString(read_datetime_res[date_pos + 3],16));
		Integer minute = Integer.parseInt(Integer.toString(read_datetime_res[date_pos + 4],16));

		Calendar machine_date =  Calendar.getInstance();
		Integer offset_year = 2000;
		Integer offset_month = -1 ;
		Integer second = 0;
		machine_date.set(year + offset_year, month + offset_month, day, hour, minute, second);

		return machine_date;
	}
}
