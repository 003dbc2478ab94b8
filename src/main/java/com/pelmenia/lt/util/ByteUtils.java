/*
 * Stateless byte helpers for a device protocol: hex formatting and parsing, a CRC-16 and a
 * two-byte running-sum checksum, BCD conversion, NUL-terminated length, thermistor lookups through
 * the shared descending tempTable, a length-prefixed record scan, and packing and validating a
 * three-byte BCD date built with bcdEncode.
 */
package com.pelmenia.lt.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Formatter;

public final class ByteUtils {
	/**
	 * Swaps inward from both ends, reversing data[i..j] inclusive in place and returning the same
	 * array: {1,2,3,4} with i=0, j=3 becomes {4,3,2,1}.
	 */
	public static byte[] reverse(byte[] data, int i, int j) {
		while (i < j) {
			byte tmp = data[j];
			data[j--] = data[i];
			data[i++] = tmp;
		}

		return data;
	}

	public static String toHexString(byte[] data, String separator) {
		String result = "";
		if (data == null || data.length == 0)
			return result;

		StringBuilder stringBuilder = new StringBuilder();
		Formatter formatter = new Formatter(stringBuilder);

		// Writing the first byte before the loop puts separators only between bytes:
		// {0x0A,(byte)0xFF} with ":" gives "0A:FF", and a blank separator is dropped.
		formatter.format("%02X", data[0]);
		for (int i = 1; i < data.length; i++) {
			if (!SdkUtils.isBlank(separator))
				stringBuilder.append(separator);
			formatter.format("%02X", data[i]);
		}

		formatter.flush();
		formatter.close();

		result = stringBuilder.toString();
		return result;
	}

	public static String toHexStringRange(byte[] data, int start, int end,
			String separator) {
		String result = "";
		// Rejects input when data.length < start + end; length 6, start 2, end 4 passes and
		// formats indexes 2 and 3.
		if (data == null || data.length == 0 || data.length < start + end) {
			return result;
		}

		StringBuilder stringBuilder = new StringBuilder();
		Formatter formatter = new Formatter(stringBuilder);

		formatter.format("%02X", data[start]);
		for (int i = start + 1; i < end; i++) {
			if (!SdkUtils.isBlank(separator))
				stringBuilder.append(separator);
			formatter.format("%02X", data[i]);
		}

		formatter.flush();
		formatter.close();

		result = stringBuilder.toString();
		return result;
	}

	/**
	 * Convert bytes to strings
	 */
	public static String toHexRange(byte[] data, int start, int end) {
		String result = "";
		if (data == null || data.length == 0 || data.length < end) {
			return result;
		}

		StringBuilder stringBuilder = new StringBuilder();
		Formatter formatter = new Formatter(stringBuilder);

		// Formats data[start, end) with no separator; start >= end yields an empty string.
		for (; start < end; start++) {
			formatter.format("%02X", data[start]);
		}

		formatter.flush();
		formatter.close();
		result = stringBuilder.toString();

		return result;
	}

	/**
	 * Reads two hex digits per byte; a single digit is left-padded and an odd longer length
	 * ignores the last digit. "1F80" gives {0x1F, (byte)0x80}, as 128 wraps in the cast.
	 */
	public static byte[] hexToBytes(String str) {
		if (str.length() == 1) {
			str = "0" + str;
		}

		byte[] result = new byte[str.length() / 2];
		for (int i = 0, length = result.length; i < length; i++) {
			int index = i * 2;
			int tmp = Integer.parseInt(str.substring(index, index + 2), 16);
			result[i] = (byte) tmp;
		}

		return result;
	}

	/**
	 * CRC-16 over the first length bytes: initial value 0xFFFF, reflected polynomial 0xA001, no
	 * final XOR, so the result stays within 0..0xFFFF.
	 */
	public static int crc16(byte[] data, int length) {

		int result = 0xFFFF;
		for (int i = 0; i < length; i++) {
			result ^= data[i] & 0x0FF;
			for (int j = 0; j < 8; j++) {
				if ((result & 1) == 1) {
					result = (result >> 1) ^ 0xa001;
				} else {
					result = result >> 1;
				}
			}
		}

		return result;
	}

	/**
	 * result[0] sums the bytes and result[1] sums each new result[0], both wrapping at 256: bytes
	 * {1,2} give {1,1}, then {3,4}.
	 */
	public static byte[] checksum(byte[] data, int start, int end) {
		byte[] result = new byte[2];

		if (start > end || data == null || data.length < end) {
			return null;
		}

		for (; start < end; start++) {
			result[0] = (byte) (result[0] + (byte) (data[start] & 0x0FF));
			result[1] = (byte) (result[1] + (byte) (result[0] & 0x0FF));
		}

		return result;
	}

	/**
	 * Valid for 0..99: 45 becomes 45 + 4 * 6 = 69 = 0x45, which bcdDecode turns back into 45.
	 */
	public static int bcdEncode(byte value) {
		return (value + (value / 10) * 6);
	}

	public static int bcdDecode(byte value) {
		return (value & 0x0F) + (((value >> 4) & 0x0F) * 10);
	}

	public static int getStringLength(byte[] data) {
		int i = 0;
		if (data == null) {
			return 0;
		}
		for (; i < data.length; i++) {
			if (data[i] == 0) {
				return i;
			}
		}

		return i;
	}

	// descending resistance values; the matching index minus 50 is the temperature
	static int[] tempTable = { 32850, 31000, 29350, 27780, 26200, 24770, 23440,
			22170, 20990, 19890, 18850, 17850, 16900, 16020, 15190, 14410,
			13670, 12960, 12330, 11700, 11130, 10050, 9552, 9084, 8543, 8226,
			7833, 7481, 7110, 7048, 6777, 6447, 6154, 5888, 5597, 5341, 5088,
			4866, 4650, 4443, 4247, 4057, 3877, 3706, 3544, 3380, 3244, 3120,
			2973, 2846, 2728, 2613, 2503, 2399, 2300, 2205, 2115, 2003, 1948,
			1870, 1799, 1724, 1656, 1590, 1528, 1469, 1412, 1358, 1306, 1266,
			1209, 1169, 1120, 1078, 1038, 1000, 953, 928, 894, 862, 831, 801,
			772, 745, 719, 694, 670, 648, 624, 603, 582, 562, 543, 525, 508,
			491, 474, 458, 444, 429, 416, 402, 389, 377, 365, 354, 342, 331,
			321, 311, 302, 292, 283, 275, 267, 259, 251, 243, 236, 229, 223,
			216, 210, 204, 198, 192, 186, 181, 176, 171, 167, 162, 157, 153,
			149, 145, 141, 137, 133, 130, 127, 123, 120, 117, 114, 111, 108,
			105, 102, 100, 97, 95, 92, 90, 88, 86, 83, 81, 79, 78, 76, 75, 74,
			73, 72, 71, 70, 69, 68, 67, 66 };

	public static int adcToTemperature(int adc) {
		// adc must be below 4096: 2048 gives rt = 2048000 / 2048 = 1000, first matched at index
		// 75, returning 25; rt above the first entry clamps to -50 and rt <= 76 returns 110.
		int rt = (adc * 1000) / (4096 - adc);
		int i;
		if (rt > 32850) {
			rt = 32850;
		} else if (rt <= 76) {
			return 110;
		}

		for (i = 0; i < 161; i++) {
			if (rt >= tempTable[i]) {
				break;
			}
		}

		return i - 50;
	}

	public static int ratioToTemperature(int portable, int adc) {
		// Unclamped: portable 1000 and adc 4000 give rt = 30000000 / 30000 = 1000 and 25; rt below
		// 76 returns 111, and adc equal to portable divides by zero.
		int rt = (portable * 30000) / ((adc - portable) * 10);
		int i;
		for (i = 0; i < 161; i++) {
			if (rt >= tempTable[i]) {
				break;
			}
		}

		return i - 50;
	}

	/**
	 * Scans [length][type][payload] records and returns the trimmed text of the first type 0x09
	 * record, read as length bytes after its type byte, else null: {2,1,0x55,3,9,'H','i',' '}
	 * skips to index 3 and returns "Hi".
	 */
	public static String parseRecordString(byte[] data) {
		byte MustLen = 0;
		int tot = 0;
		byte[] RecByte = {};
		ByteBuffer b_Buffer = ByteBuffer.wrap(data);
		String result = null;

		b_Buffer.order(ByteOrder.LITTLE_ENDIAN);
		while (b_Buffer.remaining() > 2) {
			MustLen = b_Buffer.get();
			tot += MustLen;
			if (MustLen < 1 || tot > data.length) {
				break;
			}

			if (b_Buffer.get() == 0x09) {
				RecByte = new byte[MustLen];
				b_Buffer.get(RecByte, 0, MustLen);
				result = new String(RecByte).trim();
				break;
			}

			int pos = b_Buffer.position();
			if (pos + MustLen - 1 > data.length) {
				return null;
			}

			b_Buffer.position(pos + MustLen - 1);
		}
		return result;

	}

	/**
	 * With y=25, m=30: y becomes 24, month byte 1, year 2, third byte 5, encoded as
	 * {0x02,0x01,0x05}.
	 */
	public static byte[] encodeDate(int y, int m) {
		byte[] bins = new byte[3];
		y = y - 1;
		bins[1] = (byte) ((y % 12) + 1); // mm
		y = y / 12;
		m = m / 6;
		bins[0] = (byte) ((y % 100)); // yy

		bins[0] = (byte) ByteUtils.bcdEncode(bins[0]); // bcd encode
		bins[1] = (byte) ByteUtils.bcdEncode(bins[1]);
		bins[2] = (byte) ByteUtils.bcdEncode((byte) m);

		return bins;
	}

	/**
	 * Checks raw unsigned bytes: year at most 0x99, month 1..0x12, third byte 1..49; fewer than
	 * three bytes is invalid.
	 */
	public static boolean isValidDate(final byte[] data) {
		if (data.length < 3) {
			return false;
		}

		if ((data[0] & 0x0FF) > 0x99) {
			return false;
		}

		if ((data[1] & 0x0FF) == 0 || (data[1] & 0x0FF) > 0x12) {
			return false;
		}

		if ((data[2] & 0x0FF) == 0 || (data[2] & 0x0FF) > 49) {
			return false;
		}

		return true;
	}
}
