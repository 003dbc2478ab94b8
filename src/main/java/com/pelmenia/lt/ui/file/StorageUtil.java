/*
 * Static file helpers for the app: device-id storage, text writes and reads, timed logs, rename,
 * copy and cleanup of old "RDG_" files. getAppDir picks the folder by SDK level: the private files
 * dir from API 28, otherwise the public Download/rdg folder. The device id is kept as a hidden
 * text file in the fixed Download/rdg folder and as a file named "deviceId" in the app dir.
 * getDeviceId reads the first copy, falls back to the second, and then writes the value back to
 * both. The write helpers create missing folders and print I/O errors instead of throwing them.
 */
package com.pelmenia.lt.ui.file;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.pelmenia.lt.util.Logger;
import com.pelmenia.lt.util.SdkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

public class StorageUtil {

	private static String deviceIdKey = "deviceId";
	private static String deviceIdFileName = "." + deviceIdKey + ".txt";
	/**
	 * Fixed public folder used for the hidden device-id file, whatever the SDK level.
	 */
	private static String downloadDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Download" + File.separator + "rdg";
	private static String getDataDir(Context context) {
		if (Build.VERSION.SDK_INT >= 28) {
			return context.getFilesDir().getAbsolutePath();
		} else {
			return Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"Android"+File.separator+"data";
		}
	}

	private static String getAppDir(Context context) {
		if (Build.VERSION.SDK_INT >= 28) {//private dir
			return context.getFilesDir().getAbsolutePath();
		} else {// public dir
			return Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"Download"+File.separator+"rdg";
		}
	}
	
	/**
	 * The entry is appended with a "HH:mm:ss>>" prefix, e.g. "09:15:02>>ready", and no newline is
	 * added; a null fileName writes to "state.log".
	 */
	public static void writeTimedLog(Context context,
									 String content,
			String fileName) throws IOException {
		String timeFormat = "HH:mm:ss";
		DateFormat dateFormat = new SimpleDateFormat(timeFormat);
		String name = (fileName == null) ? "state.log" : fileName;
		String log = dateFormat.format(new Date()) + ">>" + content;
		writeToFile(context, log, name, true);
	}
	
	/**
	 * Resolves the name in the app dir when that folder exists, otherwise in external
	 * Android/data; nothing is created.
	 */
	public static File getStorageFile(Context context, String fileName) {
		String dir = null;
		File file = new File(getAppDir(context));
		if (file.exists()) {
			dir = getAppDir(context);
		} else {
			dir = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"Android"+File.separator+"data";
		}
		return new File(dir, fileName);
	}
	/**
	 * With append false, earlier content is replaced; content is encoded as UTF-8.
	 */
	public static void writeToFile(Context context, String content,
			String fileName, boolean append) {
		File dir = new File(getAppDir(context));
		if (!dir.exists()) 
				dir.mkdirs();
		
		FileOutputStream outputStream = null;
		File file = new File(getAppDir(context), fileName);
		try {
			outputStream = new FileOutputStream(file, append);
			outputStream.write(content.getBytes("UTF-8"));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (outputStream != null){
				 try {outputStream.close();} 
				 catch (IOException e) {e.printStackTrace();}
			}
		}
	}
	
	
	/**
	 * Both names are taken relative to the app dir, and nothing happens when that folder does not
	 * exist.
	 */
	public static void renameFile(Context context, String oldName, String neNewNale) {
		if (!new File(getAppDir(context)).exists()) return;
		String dir = getAppDir(context);
		String oldFile = dir + File.separator + oldName;
		String newFile = dir + File.separator + neNewNale;
		new File(oldFile).renameTo(new File(newFile));
	}
	
	/**
	 * Deletes files in the app dir whose name contains "RDG_" and carries a yyMMddHHmmss stamp
	 * more than 3 days from now, in either direction because of Math.abs.
	 */
	public static void cleanOldLogs(Context context) {

		String state = Environment.getExternalStorageState();

		if (!new File(getAppDir(context)).exists())
			return;

		String path = getAppDir(context);
		File dir = new File(path);
		if (!dir.isDirectory()) return;
		File files[] = dir.listFiles();
		if (files == null) return;
		for (int i=0; i< files.length;i++) {
			if ( files[i].isFile()) {
				String fileName = files[i].getName();
				if (Pattern.matches(".*RDG_.*", files[i].getName())){
					String portStr = null;
					// Takes the 12 characters before the last 4, e.g. for "RDG_" plus 12 digits
					// plus ".log" it reads the digits; the length check keeps the substring start
					// at 1 or more.
					if(fileName.length()>16){portStr=fileName.substring(fileName.length()-16,fileName.length()-4);}
					if(portStr != null && SdkUtils.isNumeric(portStr) ){
						DateFormat df = new SimpleDateFormat("yyMMddHHmmss");
						try {
							Date date = df.parse(portStr);
							// 3*24*60*60*1000 is 259,200,000 ms, which still fits in an int.
							if (Math.abs(new Date().getTime()-date.getTime())>3*24*60*60*1000){
								files[i].delete();
								Logger.logDebug("save data 删除的文件名字2："+files[i].getName());
							}
						} catch (ParseException e) {
							Logger.logDebug("save data 2not log");
						} 
					} else {
						Logger.logDebug("save data not log");
					}
				}
			}
		}
	}

	/**
	 * 复制单个文件
	 *
	 * @param oldPath String 原文件路径
	 * @param newPath String 复制后路径
	 */
	public static void copyFile(String oldPath, String newPath)
	{
		// Returns quietly when the source is missing; an existing target is overwritten from the
		// start, and any exception is only printed.
		try
		{
			int bytesum = 0;
			int byteread = 0;
			File oldfile = new File(oldPath);
			if (!oldfile.exists())
				return;
			InputStream inStream = new FileInputStream(oldPath); // 读入原文件
			// 目标文件不存在时先创建
			File newfile = new File(newPath);
			if (!newfile.exists()) {
				newfile.createNewFile();
			}
			FileOutputStream fs = new FileOutputStream(newPath);
			byte[] buffer = new byte[1444];
			while ((byteread = inStream.read(buffer)) != -1)
			{
				bytesum += byteread; //字节数 文件大小
				System.out.println(bytesum);
				fs.write(buffer, 0, byteread);
			}
			inStream.close();
			fs.close();
		}
		catch (Exception e)
		{
			System.out.println("复制单个文件操作出错");
			e.printStackTrace();

		}

	}

	/**
	 * Only 32-character ids are stored, and each copy is rewritten only when it is missing or
	 * differs.
	 */
	public static void saveDeviceId(Context context, String deviceId) {
		if (deviceId == null || deviceId.length() !=32) return;
		String id = StorageUtil.readText(context, StorageUtil.deviceIdFileName, downloadDir);
		String id2= StorageUtil.readText(context, StorageUtil.deviceIdKey, getAppDir(context));
		if (id== null || !id.equals(deviceId)) StorageUtil.writeFile(context, deviceId, StorageUtil.deviceIdFileName, downloadDir);
		if (id2== null || !id2.equals(deviceId)) StorageUtil.writeFile(context, deviceId, StorageUtil.deviceIdKey, getAppDir(context) );
	}

	/**
	 * Returns a 32-character id or null; an id found in either place is written back to both
	 * copies through saveDeviceId.
	 */
	public static String getDeviceId(Context context) {
		String id = StorageUtil.readText(context, StorageUtil.deviceIdFileName, downloadDir);
		if (id== null || id.length() != 32) {
			id= StorageUtil.readText(context, StorageUtil.deviceIdKey, getAppDir(context));
			if (id==null || id.length() != 32) {id = null;}
		}
		if (id!=null)  {saveDeviceId(context, id);}
		return id;
	}

	/**
	 * Always overwrites the file, creating its folder first when needed.
	 */
	public static void writeFile(Context context,
						 String content,
						 String fileName,
						String dir) {
		FileOutputStream outputStream = null;
		try{
			File fpath = new File(dir);
			if (!fpath.exists()) fpath.mkdirs();

			File file = new File(dir, fileName);
			outputStream = new FileOutputStream(file, false);
			outputStream.write(content.getBytes("UTF-8"));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (outputStream != null){
				try {outputStream.close();}
				catch (IOException e) {e.printStackTrace();}
			}
		}
	};

	/**
	 * Reads available() bytes with one read call and decodes them with the platform default
	 * charset; returns null when the file is missing or reading fails.
	 */
	public static String readText(Context context, String fileName,String dir){
		String path = dir + File.separator + fileName;
		if (new File(path).exists()) {
			try {
				InputStream inputStream =    new FileInputStream(path);

				byte [] buffer = new byte[inputStream.available()];
				inputStream.read(buffer);
				inputStream.close();// 关闭输入流
				String result = new String(buffer);
				return result;
			} catch (IOException e) {
				 e.printStackTrace();
			} 
		}
		return null;
	}


	
	
}
