/*
 * Exercises the blood glucose meter (device code 0), whose records come compressed, newest first,
 * in types of different lengths. Five records with chosen gaps make DeviceStandIn emit types A, B
 * and C. A full read checks every value and time and that a clock 40 days behind gets written
 * (CHANGED), and a latest-only read gets the newest record. A last case feeds a hand-built answer
 * straight to BloodGlucoseMeter and checks that a one-byte 0x10 between an A and a B record is
 * passed over.
 */
package com.dravibex.nfc.plugin;

import static com.dravibex.nfc.plugin.TagReading.*;
import static org.junit.Assert.assertEquals;

import com.dravibex.nfc.plugin.logic.bloodglucosemeter.BloodGlucoseMeter;
import com.dravibex.nfc.plugin.logic.bloodglucosemeter.BloodGlucoseMeterData;
import com.dravibex.nfc.plugin.standin.DeviceStandIn;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BloodGlucoseMeterTest {

	private static final LocalDateTime LATEST = LocalDateTime.of(2026, 3, 14, 8, 30);
	// gaps back from the record before: B (300 min), C (4000 min), A (70000 min), B (511 min)
	private static final LocalDateTime[] TIMES = {LATEST, LATEST.minusMinutes(300), LATEST.minusMinutes(4300),
			LATEST.minusMinutes(74300), LATEST.minusMinutes(74811)};
	/**
	 * 1023 is the largest value the 10-bit field holds.
	 */
	private static final int[] GLUCOSE = {1023, 98, 512, 7, 260};

	private static DeviceStandIn meter() {
		DeviceStandIn device = new DeviceStandIn(0, "GL-1", "77");
		// Records go in oldest first, and the device sorts them newest first when answering.
		for (int i = TIMES.length - 1; i >= 0; i--) {
			device.addRecord(TIMES[i], GLUCOSE[i]);
		}
		return device;
	}

	@Test
	public void readsRecordsOfEveryTypeAndSetsTheClock() throws Exception {
		DeviceStandIn device = meter();
		device.setClockOffset(Duration.ofDays(-40));

		JSONObject json = read(device, true, 5);

		assertEquals("BLOOD_GLUCOSE_METER", json.getString("type"));
		assertEquals("CHANGED", json.getString("correction"));
		JSONArray values = json.getJSONArray("values");
		assertEquals(TIMES.length, values.length());
		for (int i = 0; i < TIMES.length; i++) {
			assertEquals(GLUCOSE[i], values.getJSONObject(i).getInt("GlucoValue"));
			assertEquals(format(TIMES[i]), values.getJSONObject(i).getString("MeasureTime"));
		}
		assertClockSet(device);
	}

	@Test
	public void readsTheLatestOnly() throws Exception {
		JSONArray values = read(meter(), false, 5).getJSONArray("values");

		assertEquals(1, values.length());
		assertEquals(1023, values.getJSONObject(0).getInt("GlucoValue"));
		assertEquals(format(LATEST), values.getJSONObject(0).getString("MeasureTime"));
	}

	@Test
	public void skipsTypeDBetweenRecords() throws Exception {
		long minutes = Duration.between(LocalDateTime.of(2000, 1, 1, 0, 0), LATEST).toMinutes();
		// Type A sets marker bit 39, puts value 100 from bit 29 and minutes since 2000 from bit 3,
		// and is sent as 5 bytes.
		long a = 1L << 39 | 100L << 29 | minutes << 3;
		// Type B sets marker bit 22, puts value 300 from bit 12 and a gap of 90 minutes back from
		// bit 3, and is sent as 3 bytes.
		long b = 1L << 22 | 300L << 12 | 90L << 3;
		byte[] data = {0, 0, 0, 0, 0, 0, 2,
				(byte) (a >> 32), (byte) (a >> 24), (byte) (a >> 16), (byte) (a >> 8), (byte) a,
				0x10,
				(byte) (b >> 16), (byte) (b >> 8), (byte) b};
		byte[] answer = new byte[13 + 192];
		// Bytes 15–16 hold the data length, 16 here with a zero high byte, and the data starts at
		// 17, where countAndConcatenate looks.
		answer[16] = (byte) data.length;
		System.arraycopy(data, 0, answer, 17, data.length);

		BloodGlucoseMeter meter = new BloodGlucoseMeter();
		byte[] joined = new byte[192];
		// The count from countAndConcatenate sizes the array, which initializeData must fill
		// before parsing.
		BloodGlucoseMeterData[] records = new BloodGlucoseMeterData[meter.countAndConcatenate(List.of(answer), joined)];
		meter.initializeData(records);
		meter.parseReadAllDataRes(records, joined);

		assertEquals(2, records.length);
		assertEquals(100, records[0].toJSON().getInt("GlucoValue"));
		assertEquals(format(LATEST), records[0].toJSON().getString("MeasureTime"));
		assertEquals(300, records[1].toJSON().getInt("GlucoValue"));
		assertEquals(format(LATEST.minusMinutes(90)), records[1].toJSON().getString("MeasureTime"));
	}
}
