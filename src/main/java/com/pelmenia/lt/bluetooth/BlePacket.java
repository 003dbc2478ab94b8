package com.pelmenia.lt.bluetooth;

/**
 * A packet of another BLE library, as BleOtaManager's unregistered bleListener reads it.
 */
public class BlePacket {
    public byte[] data;
}
