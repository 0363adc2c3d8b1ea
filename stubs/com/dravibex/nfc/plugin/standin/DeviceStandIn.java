package com.dravibex.nfc.plugin.standin;

import static com.dravibex.nfc.plugin.logic.NfcTransViCommunication.*;

import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.NfcF;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the measuring device on the far side of the NFC-F link: not the device, but the
 * answers that it gives. Behind its {@link #tag()} it answers the FeliCa Write/Read Without
 * Encryption frames that {@code NfcF.transceive} sends, as ../shared/transvi.md lays them out,
 * from the records and the clock that its caller gives it. The clock is the phone's time plus an
 * offset; a clock write changes the offset.
 */
public class DeviceStandIn {

	private static final LocalDateTime EPOCH = LocalDateTime.of(2000, 1, 1, 0, 0);
	private static final int PACKET_DATA = READ_BLOCK_COUNT * BLOCK_SIZE - 4;

	// per device code: record size, position of the 4-byte time, then the byte widths of the values from 0
	private static final Map<Integer, int[]> LAYOUTS = Map.of(
			2, new int[] {11, 4, 2, 1},
			4, new int[] {13, 2, 2},
			5, new int[] {11, 4, 2, 1, 1},
			6, new int[] {11, 4, 2},
			12, new int[] {11, 4, 2});
	private static final int GLUCOSE = 0;
	// bit sizes of the activity meter's optional daily fields, the first at the mask's top bit
	private static final int[] OPTIONAL_BITS = {16, 16, 16, 16, 16, 12, 8, 4};

	private static final class Record {
		final LocalDateTime time;
		final int[] values;

		Record(LocalDateTime time, int[] values) {
			this.time = time;
			this.values = values;
		}
	}

	private final int deviceCode;
	private final byte[] idm;
	private final String model;
	private final String serial;
	private final List<Record> records = new ArrayList<>();
	private Duration clockOffset = Duration.ZERO;
	private int todaySteps;
	private int[] pastSteps = {};
	private int optionalFields;
	private int framesBeforeLeaving = -1;
	private int handle = 0;
	private int nextHandle = 0x41;
	private final Deque<byte[]> pending = new ArrayDeque<>();
	private byte[] current;

	public DeviceStandIn(int deviceCode, String model, String serial) {
		this.deviceCode = deviceCode;
		this.model = model;
		this.serial = serial;
		this.idm = new byte[] {0x03, (byte) 0xFE, 0x00, 0x01,
				(byte) (deviceCode >> 24), (byte) (deviceCode >> 16), (byte) (deviceCode >> 8), (byte) deviceCode};
	}

	/** Adds a measurement taken at {@code time}, with the values in the order of the device's record. */
	public void addRecord(LocalDateTime time, int... values) {
		records.add(new Record(time, values));
	}

	/** Activity meter: today's steps, then the past days' from yesterday back. */
	public void setSteps(int today, int... pastDays) {
		todaySteps = today;
		pastSteps = pastDays;
	}

	/** Activity meter: the mask of the optional binary fields that each daily answer carries. */
	public void setOptionalFields(int mask) {
		optionalFields = mask;
	}

	public void setClockOffset(Duration offset) {
		clockOffset = offset;
	}

	public LocalDateTime clock() {
		return LocalDateTime.now().plus(clockOffset);
	}

	/** After {@code frames} more frames the device is out of the field: transceive answers TAGLOST. */
	public void leaveFieldAfter(int frames) {
		framesBeforeLeaving = frames;
	}

	/** The Tag that Android would hand the app for this device. */
	public Tag tag() {
		// Only transceive and isTagUpToDate are answered, and every other INfcTag call throws
		// UnsupportedOperationException. Android's NFC service implements all of them.
		INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] {INfcTag.class},
				(proxy, method, args) -> {
					switch (method.getName()) {
						case "transceive":
							return transceive((byte[]) args[1]);
						case "isTagUpToDate":
							return true;
						default:
							throw new UnsupportedOperationException(method.getName());
					}
				});
		Bundle extras = new Bundle();
		extras.putByteArray(NfcF.EXTRA_SC, new byte[] {0x00, 0x03});
		extras.putByteArray(NfcF.EXTRA_PMM, new byte[8]);
		Tag tag = new Tag(idm, new int[] {TagTechnology.NFC_F}, new Bundle[] {extras}, 1, 0L, service);
		// Robolectric's BasicTagTechnology shadow connects without telling the Tag, so NfcF is
		// selected here, as the NFC service does on a real connect().
		tag.setConnectedTechnology(TagTechnology.NFC_F);
		return tag;
	}

	private TransceiveResult transceive(byte[] frame) {
		if (framesBeforeLeaving == 0) {
			return new TransceiveResult(TransceiveResult.RESULT_TAGLOST, null);
		}
		if (framesBeforeLeaving > 0) {
			framesBeforeLeaving--;
		}
		boolean forMe = Arrays.equals(Arrays.copyOfRange(frame, 2, 10), idm)
				&& ((frame[11] & 0xFF) | (frame[12] & 0xFF) << 8) == SERVICE_CODE;
		if (!forMe) {
			return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
		}
		if (frame[1] == FELICA_WRITE_WITHOUT_ENCRYPTION) {
			int p = 14 + 2 * frame[13];
			int length = (frame[p + 2] & 0x0F) << 8 | frame[p + 3] & 0xFF;
			request(frame[p] & 0xFF, frame[p + 1], Arrays.copyOfRange(frame, p + 4, p + 4 + length));
			return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, felica(0x09, new byte[2]));
		}
		if (current == null) {
			return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, felica(0x07, new byte[] {(byte) 0xFF, (byte) 0xA1}));
		}
		byte[] body = new byte[3 + READ_BLOCK_COUNT * BLOCK_SIZE];
		body[2] = READ_BLOCK_COUNT;
		System.arraycopy(current, 0, body, 3, current.length);
		return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, felica(0x07, body));
	}

	private byte[] felica(int code, byte[] body) {
		byte[] answer = new byte[10 + body.length];
		answer[0] = (byte) answer.length;
		answer[1] = (byte) code;
		System.arraycopy(idm, 0, answer, 2, 8);
		System.arraycopy(body, 0, answer, 10, body.length);
		return answer;
	}

	/** Takes one TransVi request and queues the packets of its reply. */
	private void request(int packetHandle, byte versionAndSequence, byte[] data) {
		if (data[0] == CMD_ACK && packetHandle == handle && handle != 0) {
			current = pending.poll();
			return;
		}
		byte[] reply = reply(packetHandle, data);
		pending.clear();
		for (int pos = 0; pos < reply.length; pos += PACKET_DATA) {
			int length = Math.min(PACKET_DATA, reply.length - pos);
			boolean more = pos + length < reply.length;
			byte[] packet = new byte[4 + length];
			packet[0] = (byte) handle;
			packet[1] = versionAndSequence;
			packet[2] = (byte) ((more ? MORE_FOLLOWS : 0) | length >> 8);
			packet[3] = (byte) length;
			System.arraycopy(reply, pos, packet, 4, length);
			pending.add(packet);
		}
		current = pending.poll();
	}

	private byte[] reply(int packetHandle, byte[] data) {
		if (data[0] == CMD_REGISTER) {
			handle = nextHandle++;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.writeBytes(new byte[] {0, (byte) handle, 0});
			entry(out, 4, model);
			entry(out, 5, serial);
			return out.toByteArray();
		}
		if (handle == 0 || packetHandle != handle) {
			return new byte[] {1};
		}
		switch (data[0]) {
			case CMD_RELEASE:
				handle = 0;
				return new byte[] {0};
			case CMD_READ_CLOCK:
				if (deviceCode == GLUCOSE) {
					byte[] answer = new byte[9];
					put(answer, 5, 4, Duration.between(EPOCH, clock()).getSeconds());
					return answer;
				}
				return concat(new byte[5], bcd(String.format("%1$ty%1$tm%1$td%1$tH%1$tM", clock())));
			case CMD_WRITE_CLOCK:
				LocalDateTime written;
				if (deviceCode == GLUCOSE) {
					written = EPOCH.plusSeconds(get(data, 5, 4));
				} else {
					int[] f = new int[6];
					for (int i = 0; i < 6; i++) {
						f[i] = Integer.parseInt(String.format("%02x", data[5 + i]));
					}
					written = LocalDateTime.of(2000 + f[0], f[1], f[2], f[3], f[4], f[5]);
				}
				setClockOffset(Duration.between(LocalDateTime.now(), written));
				return new byte[] {0};
			case CMD_READ_DATA:
				return records(data[5] == (byte) 0xFF);
			case CMD_READ_SETTING_AND_TODAY:
				byte[] answer = new byte[28];
				System.arraycopy(bcd(String.format("%1$tY%1$tm%1$td%1$tH%1$tM", clock())), 0, answer, 13, 6);
				answer[21] = (byte) (pastSteps.length + 1);
				System.arraycopy(bcd(String.format("%05d", todaySteps)), 0, answer, 25, 3);
				return answer;
			case CMD_READ_DAILY:
				return daily(data[5] & 0xFF);
			default:
				return new byte[] {1};
		}
	}

	/**
	 * Activity meter, the day at data position {@code index} (today is past days + 1): [5..8] its date,
	 * [9] the optional-field mask, those fields, then BCD steps (5 digits) and seven 4-digit fields,
	 * the data position seventh.
	 */
	private byte[] daily(int index) {
		int back = pastSteps.length + 1 - index;
		if (index < 1 || back < 1) {
			return new byte[] {1};
		}
		int bits = 0;
		for (int k = 0; k < 8; k++) {
			if ((optionalFields & 0x80 >> k) != 0) {
				bits += OPTIONAL_BITS[k];
			}
		}
		byte[] fields = new byte[(bits + 7) / 8];
		Arrays.fill(fields, (byte) 0x12);
		byte[] head = concat(new byte[5], bcd(String.format("%1$tY%1$tm%1$td", clock().minusDays(back))));
		head = concat(concat(head, new byte[] {(byte) optionalFields}), fields);
		return concat(head, bcd(String.format("%05d00000000000000000000%04d0000", pastSteps[back - 1], index)));
	}

	private static void entry(ByteArrayOutputStream out, int tag, String value) {
		byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
		out.write(bytes.length);
		out.write(tag);
		out.writeBytes(bytes);
		out.write(0);
	}

	/** [0] result, [1..4] 0, [5..6] record count, then the records, newest first. */
	private byte[] records(boolean all) {
		List<Record> sorted = new ArrayList<>(records);
		sorted.sort(Comparator.comparing((Record r) -> r.time).reversed());
		if (!all && sorted.size() > 1) {
			sorted = sorted.subList(0, 1);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] {0, 0, 0, 0, 0, (byte) (sorted.size() >> 8), (byte) sorted.size()});
		if (deviceCode == GLUCOSE) {
			glucose(out, sorted);
			return out.toByteArray();
		}
		int[] layout = LAYOUTS.get(deviceCode);
		for (Record r : sorted) {
			byte[] record = new byte[layout[0]];
			int pos = 0;
			for (int i = 0; i < r.values.length; i++) {
				put(record, pos, layout[2 + i], r.values[i]);
				pos += layout[2 + i];
			}
			put(record, layout[1], 4, Duration.between(EPOCH, r.time).getSeconds());
			out.writeBytes(record);
		}
		return out.toByteArray();
	}

	/**
	 * Glucose records, compressed: the newest and any whose gap back does not fit 16 bits as type A
	 * (1, value 10 bits, minutes since 2000 26 bits, 000), the others as B (01, value, gap 9 bits, 000)
	 * or C (001, value, gap 16 bits, 000), the gap in minutes back from the record before.
	 */
	private static void glucose(ByteArrayOutputStream out, List<Record> sorted) {
		long before = -1;
		for (Record r : sorted) {
			long minutes = Duration.between(EPOCH, r.time).toMinutes();
			long value = r.values[0];
			long gap = before - minutes;
			byte[] record;
			if (before < 0 || gap >= 1 << 16) {
				record = new byte[5];
				put(record, 0, 5, 1L << 39 | value << 29 | minutes << 3);
			} else if (gap < 1 << 9) {
				record = new byte[3];
				put(record, 0, 3, 1L << 22 | value << 12 | gap << 3);
			} else {
				record = new byte[4];
				put(record, 0, 4, 1L << 29 | value << 19 | gap << 3);
			}
			out.writeBytes(record);
			before = minutes;
		}
	}

	private static long get(byte[] from, int pos, int width) {
		long value = 0;
		for (int i = 0; i < width; i++) {
			value = value << 8 | from[pos + i] & 0xFF;
		}
		return value;
	}

	private static void put(byte[] to, int pos, int width, long value) {
		for (int i = 0; i < width; i++) {
			to[pos + i] = (byte) (value >> 8 * (width - 1 - i));
		}
	}

	/** Packs decimal digits two to a byte, high nibble first; an odd count is padded with 0. */
	private static byte[] bcd(String digits) {
		byte[] out = new byte[(digits.length() + 1) / 2];
		for (int i = 0; i < digits.length(); i++) {
			out[i / 2] |= (digits.charAt(i) - '0') << (i % 2 == 0 ? 4 : 0);
		}
		return out;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] out = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}
}
