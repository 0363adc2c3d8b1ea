/*
 * Reads a blood pressure meter (device code 5) through readTag. Twenty readings are read in full
 * with a clock three hours ahead, which gets rewritten. A latest-only read leaves a clock two
 * minutes off alone, as that is within the 5-minute limit. Tags whose IDm has another maker
 * prefix, only 7 bytes, or an unknown device code give an empty string. A device that leaves the
 * field mid-read gives no values.
 */
package com.dravibex.nfc.plugin;

import static com.dravibex.nfc.plugin.TagReading.*;
import static org.junit.Assert.assertEquals;

import android.nfc.Tag;
import android.os.Bundle;

import com.dravibex.nfc.plugin.standin.DeviceStandIn;

import java.time.Duration;
import java.time.LocalDateTime;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BloodPressureMeterTest {

	private static final LocalDateTime LATEST = LocalDateTime.of(2026, 3, 14, 8, 30, 15);

	private static DeviceStandIn meter(int readings) {
		DeviceStandIn device = new DeviceStandIn(5, "BP-100", "SN0042");
		for (int i = readings - 1; i >= 0; i--) {
			// The readings are 401 minutes apart and added oldest first. Systolic 250 + i needs
			// two bytes, while diastolic and pulse fit one byte each.
			device.addRecord(LATEST.minusMinutes(i * 401L), 250 + i, 80 - i, 60 + i);
		}
		return device;
	}

	@Test
	public void readsReadingsOverSeveralPacketsAndSetsTheClock() throws Exception {
		DeviceStandIn device = meter(20);
		device.setClockOffset(Duration.ofHours(3));

		JSONObject json = read(device, true, 5);

		assertEquals("BLOOD_PRESSURE_METER", json.getString("type"));
		assertEquals("BP-100-SN0042", json.getString("measureMachine"));
		// Three hours is beyond the 5 minutes permitted, so the clock is written.
		assertEquals("CHANGED", json.getString("correction"));
		JSONArray values = json.getJSONArray("values");
		assertEquals(20, values.length());
		for (int i = 0; i < 20; i++) {
			JSONObject value = values.getJSONObject(i);
			assertEquals(250 + i, value.getInt("SystolicBp"));
			assertEquals(80 - i, value.getInt("DiastolicBp"));
			assertEquals(60 + i, value.getInt("Pulse"));
			assertEquals(format(LATEST.minusMinutes(i * 401L)), value.getString("MeasureTime"));
		}
		assertClockSet(device);
	}

	@Test
	public void readsTheLatestOnlyAndLeavesAClockWithinTheLimit() throws Exception {
		DeviceStandIn device = meter(3);
		device.setClockOffset(Duration.ofMinutes(-2));

		JSONObject json = read(device, false, 5);

		assertEquals("NONE", json.getString("correction"));
		JSONArray values = json.getJSONArray("values");
		assertEquals(1, values.length());
		assertEquals(250, values.getJSONObject(0).getInt("SystolicBp"));
		assertEquals(format(LATEST), values.getJSONObject(0).getString("MeasureTime"));
		// The clock stays two minutes behind, give or take one minute.
		assertEquals(-2, Duration.between(LocalDateTime.now(), device.clock()).toMinutes(), 1);
	}

	@Test
	public void givesNothingForTagsOfOtherMakersOrKinds() throws Exception {
		NfcFAnalyzer analyzer = new NfcFAnalyzer();
		// This IDm starts 01 2E rather than the devices' 03 FE, and shortId has the right prefix
		// but only 7 bytes.
		byte[] otherMaker = {0x01, 0x2E, 0x00, 0x01, 0, 0, 0, 5};
		byte[] shortId = {0x03, (byte) 0xFE, 0x00, 0x01, 0, 0, 5};
		assertEquals("", analyzer.readTag(Tag.createMockTag(otherMaker, new int[0], new Bundle[0], 0L), true, 5));
		assertEquals("", analyzer.readTag(Tag.createMockTag(shortId, new int[0], new Bundle[0], 0L), true, 5));
		// Device code 7 has the right IDm but is not a known kind.
		assertEquals("", analyzer.readTag(new DeviceStandIn(7, "X", "1").tag(), true, 5));
	}

	@Test
	public void givesNoValuesWhenTheDeviceLeavesTheFieldMidRead() throws Exception {
		DeviceStandIn device = meter(20);
		device.setClockOffset(Duration.ofHours(3));
		// register, then the first packet of the records; the ack for the second finds no device
		device.leaveFieldAfter(4);

		JSONObject json = read(device, true, 5);

		// The registration answer already carried model and serial, so measureMachine is set, but
		// the broken read leaves no values and no clock change.
		assertEquals(0, json.getJSONArray("values").length());
		assertEquals("NONE", json.getString("correction"));
		assertEquals("BP-100-SN0042", json.getString("measureMachine"));
	}
}
