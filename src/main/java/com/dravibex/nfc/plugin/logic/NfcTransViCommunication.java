/*
 * Builds FeliCa frames that carry a small packet protocol, exchanges them with an NfcF tag, and
 * converts device timestamps counted from 2000-01-01. connect stores the IDm and opens the tag.
 * Each command packet gets a 4-byte header, is zero-padded into 16-byte blocks and wrapped in a
 * Write Without Encryption frame. transViComm writes that frame and then reads 12 blocks back. The
 * register exchange stores the device handle, which every later getCmd packet carries, and the
 * sequence number cycles through 1..7 then 0. The model-specific builders throw unless a subclass
 * overrides them.
 */
package com.dravibex.nfc.plugin.logic;

import android.nfc.Tag;
import android.nfc.tech.NfcF;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public abstract class NfcTransViCommunication {

	// FeliCa コマンドコード
	public static final byte FELICA_READ_WITHOUT_ENCRYPTION = 0x06;
	public static final byte FELICA_WRITE_WITHOUT_ENCRYPTION = 0x08;
	public static final int SERVICE_CODE = 0x0009;			// TransVi のサービスコード
	public static final int BLOCK_SIZE = 16;				// ブロックのバイト数
	public static final int READ_BLOCK_COUNT = 12;			// 一度に読み出すブロック数
	public static final int MORE_FOLLOWS = 0x10;			// 応答に続きがあることを示すビット（ヘッダ 2 バイト目）

	// TransVi コマンドコード（データの先頭バイト）
	public static final byte CMD_REGISTER = 0x01;
	public static final byte CMD_RELEASE = 0x02;
	public static final byte CMD_ACK = 0x03;
	public static final byte CMD_READ_DATA = 0x10;
	public static final byte CMD_READ_CLOCK = 0x11;
	public static final byte CMD_WRITE_CLOCK = 0x12;
	public static final byte CMD_READ_SETTING_AND_TODAY = 0x20;
	public static final byte CMD_READ_DAILY = 0x21;

	/**
	 * Stays 0 until transViRegisterComm stores the handle the device returned.
	 */
	protected int mPacketHandle = 0;		// 機器が割り当てたハンドル
	protected int mPacketSequence = 0;		// パケットシーケンス番号

	// 日時の解析結果（月は 1-12）
	protected int year;
	protected int month;
	protected int day;
	protected int hour;
	protected int minute;
	protected int second;

	private NfcF mNfcF;
	private byte[] mIdm;

	/**
	 * タグに接続する
	 * @param tag
	 * @param targetId IDm
	 */
	public void connect(Tag tag, byte[] targetId) {
		mIdm = targetId;
		mNfcF = NfcF.get(tag);
		try {
			// NfcF.get returns null for a tag without NfcF support, so every later transViComm
			// returns null.
			if (mNfcF != null) {
				mNfcF.connect();
			}
		} catch (IOException e) {
			// 接続できない場合は以降の通信をすべて失敗とする
			mNfcF = null;
		}
	}

	/**
	 * タグとの接続を閉じる
	 */
	public void close() {
		try {
			if (mNfcF != null) {
				mNfcF.close();
			}
		} catch (IOException e) {
			// 閉じられない場合は何もしない
		}
	}

	/**
	 * FeliCa コマンドのヘッダとブロックリストを作成
	 * [len][code][IDm 8][1][サービスコード 2, LE][n][n x (0x80, i)]
	 */
	private byte[] getFelicaCmd(byte code, int blocks, int length) {
		// The 14 header bytes are length, code, 8 IDm bytes, service count, 2 service-code bytes
		// and block count, followed by 2 bytes per block and then the data. A one-block write is
		// 14+2+16=32 bytes and the 12-block read is 14+24=38. connect must run first, because mIdm
		// is copied here.
		byte[] cmd = new byte[14 + blocks * 2 + length];
		cmd[0] = (byte) cmd.length;
		cmd[1] = code;
		System.arraycopy(mIdm, 0, cmd, 2, 8);
		cmd[10] = 1;
		cmd[11] = (byte) (SERVICE_CODE & 0xFF);
		cmd[12] = (byte) (SERVICE_CODE >> 8);
		cmd[13] = (byte) blocks;
		for (int i = 0; i < blocks; i++) {
			// 0x80 marks a two-byte block list element for the first service in the list, and the
			// second byte addresses blocks 0..n-1.
			cmd[14 + i * 2] = (byte) 0x80;
			cmd[15 + i * 2] = (byte) i;
		}
		return cmd;
	}

	/**
	 * TransVi パケットを Write Without Encryption コマンドに包む
	 * パケットは 16 バイトのブロックに 0 埋めする
	 * @param transvi_packet
	 * @return
	 */
	public byte[] getSendCmd(byte[] transvi_packet) {
		// Ceiling division, so a 9-byte packet needs 1 block and a 17-byte packet needs 2. The
		// unused tail stays zero from array creation.
		int blocks = (transvi_packet.length + BLOCK_SIZE - 1) / BLOCK_SIZE;
		byte[] cmd = getFelicaCmd(FELICA_WRITE_WITHOUT_ENCRYPTION, blocks, blocks * BLOCK_SIZE);
		System.arraycopy(transvi_packet, 0, cmd, 14 + blocks * 2, transvi_packet.length);
		return cmd;
	}

	/**
	 * TransVi パケット作成
	 * [ハンドル][バージョン 4bit | フラグ 1bit | シーケンス 3bit][要求 1bit | 続き 1bit | データ長上位 4bit][データ長下位][データ]
	 * （2 バイト目の上位 2 ビットは 0）
	 */
	public byte[] getTransViPacket(int handle, int version, int flag, int request, int more, int sequence, byte[] data) {
		byte[] packet = new byte[4 + data.length];
		packet[0] = (byte) handle;
		// With version 1, flag 1 and sequence 3 this is 0x10|0x08|0x03 = 0x1B.
		packet[1] = (byte) (((version & 0x0F) << 4) | ((flag & 0x01) << 3) | (sequence & 0x07));
		// Request sets 0x20 and more sets 0x10, and the low nibble with byte 3 forms a 12-bit
		// length. Lengths above 4095 lose their high bits.
		packet[2] = (byte) (((request & 0x01) << 5) | (more != 0 ? MORE_FOLLOWS : 0) | ((data.length >> 8) & 0x0F));
		packet[3] = (byte) data.length;
		System.arraycopy(data, 0, packet, 4, data.length);
		return packet;
	}

	/**
	 * 引数のないコマンド作成
	 */
	private byte[] getCmd(byte code) {

		// パケットシーケンス番号の更新
		mPacketSequence = (mPacketSequence + 1) % 8;

		// The sequence advances when a command is built, so the first command uses 1. The data is
		// the code followed by four zero bytes.
		return getSendCmd(getTransViPacket(mPacketHandle, 1, 1, 1, 0, mPacketSequence, new byte[] {code, 0, 0, 0, 0}));
	}

	public byte[] getRegisterCmd() {
		return getCmd(CMD_REGISTER);
	}

	public byte[] getAckRequestCmd() {
		return getCmd(CMD_ACK);
	}

	public byte[] getReleaseCmd() {
		return getCmd(CMD_RELEASE);
	}

	/**
	 * コマンドを送り、機器の応答を読み出す
	 * @param cmd
	 * @return 応答（Read Without Encryption の生データ）、通信に失敗した場合は null
	 */
	public byte[] transViComm(byte[] cmd) {
		if (mNfcF == null) {
			return null;
		}
		try {
			// The write response is discarded, and only an IOException stops the exchange here.
			mNfcF.transceive(cmd);
			byte[] res = mNfcF.transceive(getFelicaCmd(FELICA_READ_WITHOUT_ENCRYPTION, READ_BLOCK_COUNT, 0));

			// ステータスエラーの応答はブロックを含まない
			if (res == null || res.length < 13 + READ_BLOCK_COUNT * BLOCK_SIZE) {
				return null;
			}
			return res;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * コマンドを送り、続きがある間は ack を送って応答を読み出す
	 * @param cmd
	 * @param ack
	 * @return 応答のリスト、通信に失敗した場合は空のリスト
	 */
	public List<byte[]> transViComm(byte[] cmd, byte[] ack) {
		List<byte[]> res_list = new ArrayList<>();
		byte[] res = transViComm(cmd);
		while (res != null) {
			res_list.add(res);
			// Offset 15 is the third packet header byte (13 + 2), which holds the more-follows
			// bit.
			if ((res[15] & MORE_FOLLOWS) == 0) {
				return res_list;
			}
			res = transViComm(ack);
		}
		// Reached only when a read fails, so responses collected earlier are dropped and callers
		// get all or nothing.
		return new ArrayList<>();
	}

	/**
	 * 登録コマンドを送り、機器が割り当てたハンドルを保持する
	 */
	public byte[] transViRegisterComm(byte[] cmd) {
		byte[] res = transViComm(cmd);
		if (res != null) {
			// Offset 18 is the second packet data byte (13 + 4-byte header + 1), kept as 0..255.
			mPacketHandle = res[18] & 0xFF;
		}
		return res;
	}

	/**
	 * 解放コマンドを送る
	 */
	public void transViReleaseComm(byte[] cmd) {
		transViComm(cmd);
	}

	/**
	 * 機種に依存する
	 * 読み込みコマンド作成
	 */
	public byte[] getReadDataCmd(Boolean readAll) {
		throw new UnsupportedOperationException();
	}

	/**
	 * 機種に依存する
	 * 時計読み出しコマンド作成
	 */
	public byte[] getReadDateTimeCmd() {
		throw new UnsupportedOperationException();
	}

	/**
	 * 機種に依存する
	 * 時計書き込みコマンド作成
	 */
	public byte[] getWriteClockCmd() {
		throw new UnsupportedOperationException();
	}

	/**
	 * 応答のデータを連結し、データ数を返す
	 */
	public abstract int countAndConcatenate(List<byte[]> read_data_res_list, byte[] can_use_data);

	/**
	 * 時計読み出し応答から機器の日時を取得
	 */
	public Calendar getMachineDate(byte[] read_datetime_res) {
		throw new UnsupportedOperationException();
	}

	/**
	 * 年月日時分秒の初期化
	 */
	public void initializeDate() {
		year = 0;
		month = 0;
		day = 0;
		hour = 0;
		minute = 0;
		second = 0;
	}

	/**
	 * 機器の時刻の起点 2000-01-01 00:00:00
	 * 機器は夏時間のない現地時刻で数えるので、UTC の暦で計算する
	 */
	private static Calendar getBaseDate() {
		// clear() zeroes the milliseconds, so differences from this base are whole seconds, and
		// the UTC calendar has no daylight-saving gaps.
		Calendar base = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		base.clear();
		base.set(2000, Calendar.JANUARY, 1, 0, 0, 0);
		return base;
	}

	/**
	 * 2000-01-01 からの経過時間を年月日時分秒に変換
	 * @param value 経過秒（符号なし 32 ビット）、is_minutes の場合は経過分
	 * @param is_minutes
	 */
	public void decodeMeasureDate(int value, boolean is_minutes) {
		Calendar date = getBaseDate();
		// The value is widened as unsigned, so -1 becomes 4294967295 seconds, about 136 years,
		// which lands in 2136.
		long elapsed = value & 0xFFFFFFFFL;
		// 86400 seconds, or 1440 with is_minutes, gives 2000-01-02 00:00:00.
		date.setTimeInMillis(date.getTimeInMillis() + elapsed * (is_minutes ? 60000L : 1000L));

		year = date.get(Calendar.YEAR);
		month = date.get(Calendar.MONTH) + 1;
		day = date.get(Calendar.DAY_OF_MONTH);
		hour = date.get(Calendar.HOUR_OF_DAY);
		minute = date.get(Calendar.MINUTE);
		second = date.get(Calendar.SECOND);
	}

	/**
	 * 年月日時分秒（月は 1-12）を 2000-01-01 からの経過秒に変換
	 */
	public int encodeMeasureDate(int year, int month, int day, int hour, int minute, int second) {
		Calendar base = getBaseDate();
		Calendar date = getBaseDate();
		// The month is converted back to zero-based. 2000-01-02 00:00:00 encodes to 86400.
		date.set(year, month - 1, day, hour, minute, second);
		// Past 2^31-1 seconds (around 2068) the int turns negative, and decodeMeasureDate reads
		// those bits back as unsigned.
		return (int) ((date.getTimeInMillis() - base.getTimeInMillis()) / 1000);
	}
}
