package com.dravibex.nfc.plugin;

import com.dravibex.nfc.plugin.standin.DeviceStandIn;

import java.time.Duration;
import java.time.LocalDateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library as an app uses it: Android hands the app the Tag of a blood pressure meter (here the
 * stand-in's), and one call reads it. Run with {@code mvn -B -q test -Dtest=ReadTagExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadTagExample {

	@Test
	public void readBloodPressureMeter() throws Exception {
		DeviceStandIn meter = new DeviceStandIn(5, "BP-100", "SN0042");
		// The nanoseconds are dropped because the device stores times only to the second.
		meter.addRecord(LocalDateTime.now().minusDays(1).withNano(0), 128, 82, 66);
		meter.addRecord(LocalDateTime.now().minusHours(2).withNano(0), 135, 88, 71);
		meter.setClockOffset(Duration.ofHours(3));

		String json = new NfcFAnalyzer().readTag(meter.tag(), true, 5);

		// The JSON is printed for a person to read, and nothing is asserted.
		System.out.println(json);
	}
}
