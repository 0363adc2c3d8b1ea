/*
 * Reads an activity meter (device code 3) through readTag and checks one value per day, today
 * first. Each value gives the day's start as MeasureTime, its steps, and a data position that
 * counts down from today's, which is the number of past days plus one. Further cases cover the cap
 * at the 14 newest past days, readAll returning today alone, optional fields ahead of the steps,
 * and a clock 30 minutes off that is reported as DIFF and left as it is.
 */
package com.dravibex.nfc.plugin;

import static com.dravibex.nfc.plugin.TagReading.*;
import static org.junit.Assert.assertEquals;

import com.dravibex.nfc.plugin.standin.DeviceStandIn;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityMeterTest {

	/**
	 * Model and serial come back joined as measureMachine, here "AM-3-5".
	 */
	private static DeviceStandIn meter(int today, int... pastDays) {
		DeviceStandIn device = new DeviceStandIn(3, "AM-3", "5");
		device.setSteps(today, pastDays);
		return device;
	}

	/** The day {@code back} days before today, at data position {@code position}, with its steps. */
	private static void assertDay(JSONObject value, int back, int position, int steps) throws Exception {
		assertEquals(format(LocalDate.now().minusDays(back).atStartOfDay()), value.getString("MeasureTime"));
		assertEquals(position, value.getInt("DataPosition"));
		assertEquals(steps, value.getInt("StepCount"));
	}

	@Test
	public void readsTodayAndThePastDays() throws Exception {
		// Three past days put today at position 4, and the 0-step day is still reported.
		JSONObject json = read(meter(8421, 10234, 0, 99999), false, 5);

		assertEquals("ACTIVITY_METER", json.getString("type"));
		assertEquals("AM-3-5", json.getString("measureMachine"));
		assertEquals("NONE", json.getString("correction"));
		JSONArray values = json.getJSONArray("values");
		assertEquals(4, values.length());
		assertDay(values.getJSONObject(0), 0, 4, 8421);
		assertDay(values.getJSONObject(1), 1, 3, 10234);
		assertDay(values.getJSONObject(2), 2, 2, 0);
		assertDay(values.getJSONObject(3), 3, 1, 99999);
	}

	@Test
	public void readsTheFourteenNewestPastDaysOnly() throws Exception {
		int[] past = new int[20];
		for (int i = 0; i < past.length; i++) {
			past[i] = 1000 + i;
		}

		JSONArray values = read(meter(50, past), false, 5).getJSONArray("values");

		// Today plus the 14 newest of the 20 past days.
		assertEquals(15, values.length());
		// Yesterday, past[0] = 1000, sits at position 21 − 1 = 20, and the 14th day back, past[13]
		// = 1013, sits at 21 − 14 = 7.
		assertDay(values.getJSONObject(1), 1, 20, 1000);
		assertDay(values.getJSONObject(14), 14, 7, 1013);
	}

	@Test
	public void readAllReadsTodayOnly() throws Exception {
		// With two past days, today's position is 3, and readAll true returns today only.
		JSONArray values = read(meter(321, 4000, 5000), true, 5).getJSONArray("values");

		assertEquals(1, values.length());
		assertDay(values.getJSONObject(0), 0, 3, 321);
	}

	@Test
	public void findsTheStepsBehindOptionalFields() throws Exception {
		DeviceStandIn device = meter(10, 7654, 3210);
		// the second field (16 bits), the seventh (8) and the eighth (4): 28 bits in 4 bytes
		device.setOptionalFields(0x43);

		JSONArray values = read(device, false, 5).getJSONArray("values");

		assertDay(values.getJSONObject(1), 1, 2, 7654);
		assertDay(values.getJSONObject(2), 2, 1, 3210);
	}

	@Test
	public void reportsAClockOffWithoutWritingIt() throws Exception {
		DeviceStandIn device = meter(10, 20);
		device.setClockOffset(Duration.ofMinutes(30));

		// Thirty minutes is more than the 5 permitted, so the result is DIFF, and the device clock
		// stays about 30 minutes ahead, within one minute.
		assertEquals("DIFF", read(device, false, 5).getString("correction"));
		assertEquals(30, Duration.between(LocalDateTime.now(), device.clock()).toMinutes(), 1);
	}
}
