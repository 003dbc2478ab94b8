/*
 * Helpers around device identity and configuration: a blank-string test, a short device ID cut
 * from a MAC-style string, a firmware version comparison over NUL-terminated byte strings, key
 * strings built from a prefix, a string resource and fixed zero padding, and a lookup of one value
 * in the app's version.json. Methods keep no state; compareFirmwareVersion measures both arrays
 * with ByteUtils.getStringLength.
 */
package com.pelmenia.lt.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.pelmenia.lt.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SdkUtils {

	/**
	 * Whitespace-only text counts as blank, as does null.
	 */
	public static boolean isBlank(String text) {
		return text == null || text.trim().equals("");
	}

	/**
	 * Strings under 13 chars give "". In the general case "0123456789ABCDEF" gives chars 9..12
	 * "9ABC", then "_" and its last two chars: "9ABC_EF".
	 */
	public static String buildDeviceId(String macString) {
		if (macString.length() < 13) {
			return "";
		}
		String oIdnString = macString.substring(10, 11);
		String oIdString = macString.substring(3, 5);
		String idString;

		if (macString == null) {
			return null;
		}
		// When char 10 is "1" and chars 3..4 are "24", up to five chars from index 9 are taken
		// with suffix "C8".
		if (oIdnString.equals("1") && oIdString.equals("24")) {
			oIdnString = macString.substring(9, Math.min(14, macString.length()));
			oIdString = "C8";
		} else {
			oIdnString = macString.substring(9, 13);
			// Only strings longer than 23 take the suffix from chars 21 and 22.
			if (macString.length() > 23)
				oIdString = macString.substring(21, 23);
			else
				oIdString = macString.substring(macString.length() - 2);
		}

		idString = oIdnString + "_" + oIdString;
		return idString;
	}

	/**
	 * Compare local version and firmware version
	 * 
	 * @return -1: Version format error, -2: The hardware does not match, -3:
	 *         Version is different, -4: old version, 1: Same version, 0:
	 *         otherwise
	 */
	public static int compareFirmwareVersion(byte[] localVersion,
			byte[] fwVersion, boolean checkXXVersion) {
		if (ByteUtils.getStringLength(localVersion) < 20
				|| ByteUtils.getStringLength(fwVersion) < 20) {
			return -1; // Version format error
		}

		// Fields come from fixed offsets: bytes 0-2 head (only logged), 3-4 dealer ID, 6-7
		// current, 10 body version, and a two-byte build number at 11-12, or at 12-13 when the
		// body byte is '1' and the dealer ID is 0x3234.
		int vHead = (fwVersion[0] << 16) + (fwVersion[1] << 8) + fwVersion[2];
		int fwDealerID = (fwVersion[3] << 8) + fwVersion[4];
		int fwCurrent = (fwVersion[6] << 8) + fwVersion[7];
		byte fwBodyVersion = fwVersion[10];
		int fwBuildVersion;
		if (fwBodyVersion == '1' && fwDealerID == 0x3234) {
			fwBuildVersion = (fwVersion[12] << 8) + fwVersion[13];
		} else {
			fwBuildVersion = (fwVersion[11] << 8) + fwVersion[12];
		}

		// Chip id is taken from the last two characters, 0x4338 when missing
		int tmpBrandID;
		if (ByteUtils.getStringLength(fwVersion) < 22) {
			tmpBrandID = 0x4338;
		} else {
			tmpBrandID = (fwVersion[ByteUtils.getStringLength(fwVersion) - 2] << 8)
					+ fwVersion[ByteUtils.getStringLength(fwVersion) - 1];
		}

		int localVHead = (localVersion[0] << 16) + (localVersion[1] << 8)
				+ localVersion[2];
		int localDelarID = (localVersion[3] << 8) + localVersion[4];
		int localCurrent = (localVersion[6] << 8) + localVersion[7];
		byte localBodyVersion = localVersion[10];
		int localBuildVersion;
		if (localBodyVersion == '1' && localDelarID == 0x3234) {
			localBuildVersion = (localVersion[12] << 8) + localVersion[13];
		} else {
			localBuildVersion = (localVersion[11] << 8) + localVersion[12];
		}

		int localBrandID;
		if (ByteUtils.getStringLength(localVersion) < 22) {
			localBrandID = 0x4338;
		} else {
			localBrandID = (localVersion[ByteUtils.getStringLength(localVersion) - 2] << 8)
					+ localVersion[ByteUtils.getStringLength(localVersion) - 1];
		}

		Logger.logDebug("fw version:" + fwBodyVersion + "local version:"
				+ localBodyVersion);
		Logger.logDebug("fw head:" + vHead + "local head:" + localVHead);
		Logger.logDebug("fw Voltage:" + fwDealerID + "local Voltage :"
				+ localDelarID);
		Logger.logDebug("fw Current:" + fwCurrent + "local Current:" + localCurrent);

		Logger.logDebug("fw ChipID:" + tmpBrandID + "local ChipID:" + localBrandID);

		// Checks run in order: hardware fields, body version, then a 'T' at local byte 9 returns 0
		// before builds are compared. With checkXXVersion, local build "05" against firmware "07"
		// returns -4 and equal builds return 1; a newer local build returns 0.
		if (fwDealerID != localDelarID || fwCurrent != localCurrent
				|| tmpBrandID != localBrandID) {
			return -2; // The hardware does not match
		}

		if (fwBodyVersion != localBodyVersion) {
			return -3; // Version is different
		}

		boolean isDebugVersion = localVersion[9] == 'T';
		if (isDebugVersion) {
			return 0;
		} else {
			if (checkXXVersion) {
				if (localBuildVersion < fwBuildVersion) {
					return -4; // old version
				} else if (localBuildVersion == fwBuildVersion) {
					return 1;
				}
			}

			return 0;
		}
	}

	/**
	 * Parses the hex literal to bytes, copies each byte's low nibble into its high nibble (0x12
	 * becomes 0x22) and re-encodes as uppercase hex with no separator.
	 */
	private static String buildAppKeyPrefix() {
		String key = "000000000000";
		byte[] data = ByteUtils.hexToBytes(key);
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (((data[i] << 4) & 0x0F0) + (data[i] & 0x0F));
		}

		return ByteUtils.toHexString(data, "");
	}

	private static String loadAppKeySuffix(Context context) {
		return context.getResources().getString(R.string.str_app_key2);
	}

	/**
	 * Concatenates the prefix, the str_app_key2 resource and eight '0' characters.
	 */
	public static String getAppKey(Context context) {
		return new StringBuffer().append(buildAppKeyPrefix())
				.append(loadAppKeySuffix(context)).append("00000000")
				.toString();
	}

	/**
	 * Keeps only each byte's low nibble: 0x1A times 16 truncates to (byte)0xA0, the shift gives -6
	 * and the mask 0x0A, so the mask also undoes the sign extension.
	 */
	private static String buildRegEnKeyPrefix() {
		String key = "000000000000";
		byte[] data = ByteUtils.hexToBytes(key);

		for (int i = 0; i < data.length; i++) {
			data[i] *= 16;
			data[i] >>= 4;
			data[i] &= 0x0F;
		}

		return ByteUtils.toHexString(data, "");
	}

	private static String loadRegEnKeySuffix(Context context) {
		return context.getResources().getString(R.string.str_reg_en_key2);
	}

	/**
	 * Takes the first 11 prefix characters, then "6", the str_reg_en_key2 resource and the
	 * padding.
	 */
	public static String getRegEnKey(Context context) {
		return new StringBuffer()
				.append(buildRegEnKeyPrefix().substring(0, 11)).append("6")
				.append(loadRegEnKeySuffix(context)).append("00000000")
				.toString();
	}

	private static String loadRegKeySuffix(Context context) {
		return context.getResources().getString(R.string.str_reg_key2);
	}

	/**
	 * Uses the whole buildRegEnKeyPrefix output, unlike getRegEnKey, followed by the str_reg_key2
	 * resource.
	 */
	public static String getRegKey(Context context) {
		return new StringBuffer().append(buildRegEnKeyPrefix())
				.append(loadRegKeySuffix(context)).append("00000000").toString();
	}

	private static String buildShareKeyPrefix() {
		String key = "000000000000";
		return key;
	}

	private static String loadShareKeySuffix(Context context) {
		return context.getResources().getString(R.string.str_share_key2);
	}

	/**
	 * Unlike the other keys, the prefix literal is used untransformed.
	 */
	public static String getShareKey(Context context) {
		return new StringBuffer().append(buildShareKeyPrefix())
				.append(loadShareKeySuffix(context)).append("00000000")
				.toString();
	}

	/**
	 * Determine whether the string consists of digits only
	 */
	public static boolean isNumeric(String str) {
		// The * quantifier lets an empty string match, so "" counts as numeric; any sign, space or
		// decimal point fails.
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher isNum = pattern.matcher(str);
		if (!isNum.matches()) {
			return false;
		}
		return true;
	}

	/**
	 * Reads filesDir/version.json as GB2312, walking the top-level object and keeping the text
	 * value of the last member named key; returns null when the file or key is missing.
	 */
	public static String readVersionJsonValue(Context context, String key) {
		// 寻找本地文件中的json
		File versionFile = new File(context.getFilesDir().getAbsolutePath()
				+ File.separator + "version.json");
		if (!versionFile.exists()) {
			return null;
		}

		String result = null;
		Gson reader = new Gson();
		try {
			FileInputStream fileIn = new FileInputStream(versionFile);
			InputStreamReader isr = new InputStreamReader(fileIn, "GB2312");
			JsonReader jReader = reader.newJsonReader(isr);

			jReader.beginObject();
			while (jReader.hasNext()) {
				String name = jReader.nextName();
				if (name.equals(key)) {
					result = jReader.nextString();
				} else {
					jReader.skipValue();
				}
			}
			jReader.endObject();
			fileIn.close();
			isr.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		} catch (IllegalStateException e3) {
			e3.printStackTrace();
			// A state or syntax error deletes the file, so later calls return null at the
			// existence check; plain I/O errors leave it in place.
			versionFile.delete();
		} catch (JsonSyntaxException e4) {
			Logger.logDebug("本地文件异常！");
			versionFile.delete();
			e4.printStackTrace();
		}
		return result;
	}
}
