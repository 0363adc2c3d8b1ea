/*
 * Checks the devices with fixed-size records by a round trip. assertReadBack loads records, sets
 * the clock three hours behind and reads all through readTag. It then compares the type,
 * correction CHANGED, every value by key, every time, and the rewritten clock. The pulse oximeter,
 * both thermometers and the weight scale run through it, the scale also with a latest-only read. A
 * last test checks across five TransVi classes that consecutive commands take consecutive sequence
 * numbers.
 */
package com.dravibex.nfc.plugin;

import static com.dravibex.nfc.plugin.TagReading.*;
import static org.junit.Assert.assertEquals;

import com.dravibex.nfc.plugin.logic.NfcTransViCommunication;
import com.dravibex.nfc.plugin.logic.bloodglucosemeter.BloodGlucoseMeter;
import com.dravibex.nfc.plugin.logic.pulseoximeter.PulseOximeter;
import com.dravibex.nfc.plugin.logic.thermometer.SkinInfraredThermometer;
import com.dravibex.nfc.plugin.logic.thermometer.Thermometer;
import com.dravibex.nfc.plugin.logic.weightscale.WeightScale;
import com.dravibex.nfc.plugin.standin.DeviceStandIn;

import java.time.Duration;
import java.time.LocalDateTime;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The devices whose records are fixed-size: each read through readTag gives back what it holds. */
@RunWith(RobolectricTestRunner.class)
public class MeasuringDevicesTest {

	private static final LocalDateTime LATEST = LocalDateTime.of(2026, 3, 14, 8, 30, 15);

	/** values[i] is the i-th newest record, in the order of keys; its time is i * 5 hours 7 seconds back. */
	private static DeviceStandIn assertReadBack(int deviceCode, String type, String[] keys, int[][] values) throws Exception {
		DeviceStandIn device = new DeviceStandIn(deviceCode, "M", "9");
		for (int i = values.length - 1; i >= 0; i--) {
			// 18007 seconds is 5 hours and 7 seconds, so a wrong seconds field would show in the
			// compared times.
			device.addRecord(LATEST.minusSeconds(i * 18007L), values[i]);
		}
		device.setClockOffset(Duration.ofHours(-3));

		JSONObject json = read(device, true, 5);

		assertEquals(type, json.getString("type"));
		assertEquals("CHANGED", json.getString("correction"));
		JSONArray read = json.getJSONArray("values");
		assertEquals(values.length, read.length());
		for (int i = 0; i < values.length; i++) {
			for (int k = 0; k < keys.length; k++) {
				// The key is the failure message, naming which field differed.
				assertEquals(keys[k], values[i][k], read.getJSONObject(i).getInt(keys[k]));
			}
			assertEquals(format(LATEST.minusSeconds(i * 18007L)), read.getJSONObject(i).getString("MeasureTime"));
		}
		assertClockSet(device);
		return device;
	}

	@Test
	public void pulseOximeter() throws Exception {
		assertReadBack(2, "PULSE_OXIMETER", new String[] {"SpO2", "Pulse"}, new int[][] {{975, 72}, {990, 131}, {968, 64}});
	}

	@Test
	public void thermometer() throws Exception {
		assertReadBack(4, "THERMO_METER", new String[] {"BodyTemp"}, new int[][] {{365}, {381}, {359}});
	}

	@Test
	public void skinInfraredThermometer() throws Exception {
		// Device code 12 reports the same type as code 4, though its record is 11 bytes rather
		// than 13.
		assertReadBack(12, "THERMO_METER", new String[] {"BodyTemp"}, new int[][] {{362}, {377}, {370}});
	}

	@Test
	public void weightScale() throws Exception {
		DeviceStandIn device = assertReadBack(6, "WEIGHT_SCALE", new String[] {"Weight"}, new int[][] {{6540}, {6612}, {6498}});

		// The first read already set the clock, and a latest-only read returns the newest record,
		// 6540.
		JSONArray latest = read(device, false, 5).getJSONArray("values");

		assertEquals(1, latest.length());
		assertEquals(6540, latest.getJSONObject(0).getInt("Weight"));
		assertEquals(format(LATEST), latest.getJSONObject(0).getString("MeasureTime"));
	}

	/** The clock read goes under the next sequence number, not again under the read's. */
	@Test
	public void clockReadTakesTheNextSequenceNumber() {
		for (NfcTransViCommunication device : new NfcTransViCommunication[] {
				new PulseOximeter(), new Thermometer(), new SkinInfraredThermometer(), new WeightScale(), new BloodGlucoseMeter()}) {
			// Every class connects to a tag with device code 2, and only the command bytes are
			// compared.
			device.connect(new DeviceStandIn(2, "M", "9").tag(), new byte[8]);
			// The low three bits of byte 17 carry the sequence number, which each builder keeps in
			// 0..7 with % 8.
			int read = device.getReadDataCmd(true)[17] & 0x07;
			// After 7 the next number is 0, hence (read + 1) % 8.
			assertEquals(device.getClass().getSimpleName(), (read + 1) % 8, device.getReadDateTimeCmd()[17] & 0x07);
		}
	}
}
