/*
 * Holds one Bluetooth scan result (device, signal strength, raw advertisement record and
 * identifying strings) and flattens it into an Android Parcel. The Parcel constructor must read
 * fields in exactly the order writeToParcel writes them.
 */
package com.pelmenia.lt.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

public class AdvDevice implements Parcelable {
	public BluetoothDevice device;
	public int rssi = 0;
	public byte[] scanRecord = null;
	public byte advType = 0;
	public String deviceName;
	public String mac;
	public String hardwareId;
	public int canShare = 0;

	public static final Parcelable.Creator<AdvDevice> CREATOR = new Parcelable.Creator<AdvDevice>() {
		public AdvDevice createFromParcel(Parcel in) {
			return new AdvDevice(in);
		}

		public AdvDevice[] newArray(int size) {
			return new AdvDevice[size];
		}
	};

	public AdvDevice(BluetoothDevice device, int rssi, byte[] scanRecord, String deviceName, String mac, byte advType) {
		this.device = device;
		this.rssi = rssi;
		this.scanRecord = scanRecord;
		this.deviceName = deviceName;
		this.mac = mac;
		this.advType = advType;
	}

	/**
	 * Reads device, rssi, three strings, then a length-prefixed byte array, mirroring
	 * writeToParcel.
	 */
	public AdvDevice(Parcel in) {
		device = in.readParcelable(getClass().getClassLoader());
		rssi = in.readInt();
		deviceName = in.readString();
		mac = in.readString();
		hardwareId = in.readString();
		// The stored length sizes the buffer, so readByteArray receives an array of matching
		// length.
		int scanRecordLen = in.readInt();
		scanRecord = new byte[scanRecordLen];
		in.readByteArray(scanRecord);
	}

	@Override
	public int describeContents() {


		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(device, 0);
		dest.writeInt(rssi);
		dest.writeString(deviceName);
		dest.writeString(mac);
		dest.writeString(hardwareId);

		// scanRecord must be non-null here; a 31-byte record writes 31, then its bytes.
		int scanRecordLen = scanRecord.length;
		dest.writeInt(scanRecordLen);
		dest.writeByteArray(scanRecord);
	}

}
