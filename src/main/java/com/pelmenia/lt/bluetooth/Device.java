package com.pelmenia.lt.bluetooth;

import java.util.UUID;

/**
 * The device type of another BLE library, kept for BleOtaManager's bleListener field, which no
 * code registers: only the listener's members.
 */
public class Device {
    public interface Listener {
        void onWrite(BlePacket packet, Object data);

        void onEnableNotify();

        void onRead(BlePacket packet, Object data);

        void onNotify(byte[] value, UUID serviceUUID, UUID charUUID, Object data);

        void onDisableNotify();
    }
}
