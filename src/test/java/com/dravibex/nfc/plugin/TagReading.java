package com.dravibex.nfc.plugin;

import static org.junit.Assert.assertTrue;

import com.dravibex.nfc.plugin.standin.DeviceStandIn;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.json.JSONException;
import org.json.JSONObject;

/** What the tests share: a read through readTag as an app does it, and the checks of its answer. */
final class TagReading {

	/**
	 * This pattern matches the form of MeasureTime in readTag's JSON.
	 */
	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private TagReading() {
	}

	static JSONObject read(DeviceStandIn device, boolean readAll, long permissibleMinutes) throws JSONException {
		// readTag returns its result as a JSON string, so it is parsed here for the checks.
		return new JSONObject(new NfcFAnalyzer().readTag(device.tag(), readAll, permissibleMinutes));
	}

	static String format(LocalDateTime time) {
		return FORMAT.format(time);
	}

	/** The device's clock now stands at the phone's time. */
	static void assertClockSet(DeviceStandIn device) {
		// The 60-second margin covers the time between the clock write and this check.
		assertTrue(device.clock().toString(), Math.abs(Duration.between(LocalDateTime.now(), device.clock()).getSeconds()) < 60);
	}
}
