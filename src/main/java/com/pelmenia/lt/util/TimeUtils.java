package com.pelmenia.lt.util;

import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {

	/**
	 * To get Network time, please used Thread
	 */
	public static Date getNetworkTime(String webUrl, final String header) {

		// Blocks for up to 5 s to connect plus 5 s per read. The time comes from the response Date
		// header; on any exception the second URL (header) is tried, and a response without that
		// header gives the epoch.
		try {

			if (webUrl == null) {
				// 取得资源对象
				webUrl = "http://api.m.taobao.com/rest/api3.do?api=mtop.common.getTimestamp";
			}

			URL url = new URL(webUrl);
			// 生成连接对象
			URLConnection uc = url.openConnection();
			uc.setReadTimeout(5 * 1000);
			uc.setConnectTimeout(5 * 1000);
			// 发出连接
			uc.connect();
			// 读取网站日期时间
			long ld = uc.getDate();
			Date date = new Date(ld);
			return date;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return header == null ? null : getNetworkTime(header, null);
	}

	/**
	 * Each argument holds BCD yy mm dd in its first 3 bytes; a 0x20 byte is prepended so the hex
	 * text reads as yyyyMMdd in the 2000s.
	 */
	public static int daysBetween(byte[] dateS, byte[] dateE) {
		int result = 0;
		DateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		byte[] start = new byte[4];
		byte[] end = new byte[4];

		start[0] = 0x20;
		end[0] = 0x20;
		System.arraycopy(dateS, 0, start, 1, 3);
		System.arraycopy(dateE, 0, end, 1, 3);

		try {
			Date s = sdf.parse(ByteUtils.toHexString(start, ""));
			Date e = sdf.parse(ByteUtils.toHexString(end, ""));

			// Whole days by truncating division in the default time zone; returns 0 if either date
			// fails to parse.
			long days = (e.getTime() - s.getTime()) / (24 * 60 * 60 * 1000);
			result = (int) days;
		} catch (ParseException e1) {
			e1.printStackTrace();
		}

		return result;
	}
}
